/*
 * Finds lyrics for a song only among .lrc files already on local storage and turns them into
 * time-stamped lines. getLrc drives the flow: ensureLrcIndex rebuilds a map from lowercase base
 * name to File over the fixed directory list, and findLocalLrc looks the song up in it and reads
 * the text as UTF-8. parseLrc then converts that text into LrcLine entries sorted by time. The
 * index, scan time and last successful result live in mutable fields of the object, and
 * findCurrentLine maps a playback position to an index in the parsed list.
 */
package com.fenvevia.ckzs

import java.io.File

/**
 * 歌词获取器
 * 仅从本地目录加载 .lrc 文件（不使用在线API）
 * 文件放置路径（按优先级扫描）：
 *   1. /storage/usbotg/
 *   2. /storage/UDISK/
 *   3. /storage/sdcard1/
 *   4. /storage/ext_sd/
 *   5. /sdcard/Music/
 *   6. /sdcard/ckzs_lrc/
 *   7. /storage/emulated/0/Music/
 */
object LrcFetcher {

    /**
     * One lyric entry: its start offset in milliseconds and the text shown from that point.
     */
    data class LrcLine(val timeMs: Long, val text: String)

    // 本地 lrc 扫描结果缓存：key -> File
    private var scannedLrcFiles: Map<String, java.io.File> = emptyMap()
    /**
     * Time of the last rebuild of scannedLrcFiles, compared with SCAN_CACHE_MS.
     */
    private var lastScanTime: Long = 0
    private const val SCAN_CACHE_MS = 30_000L  // 30秒重新扫描

    // 搜索目录优先级列表
    private val searchDirs = listOf(
        "/storage/usbotg",
        "/storage/UDISK",
        "/storage/sdcard1",
        "/storage/ext_sd",
        "/sdcard/Music",
        "/sdcard/ckzs_lrc",
        "/storage/emulated/0/Music"
    )

    /**
     * Title, artist and lines of the last lookup that produced lines; only successes are stored
     * here, so a miss is searched again on every call.
     */
    private var cachedTitle = ""; private var cachedArtist = ""; private var cachedLines: List<LrcLine>? = null

    /**
     * 递归扫描目录，建立 文件名(小写) -> File 的索引
     * @param dir 目录
     * @param result 收集结果
     * @param depth 当前递归深度（超过 3 层不再深入）
     */
    private fun scanDir(dir: java.io.File, result: MutableMap<String, java.io.File>, depth: Int = 0) {
        // Directories at depth 0 to 3 below each search root are read; a deeper one returns here.
        if (!dir.exists() || !dir.isDirectory || depth > 3) return
        dir.listFiles()?.forEach { f ->
            if (f.isDirectory) {
                scanDir(f, result, depth + 1)
            } else if (f.name.endsWith(".lrc", true)) {
                // 用文件名（去掉 .lrc / .LRC 后缀）作为key
                val baseName = f.name.removeSuffix(".lrc").removeSuffix(".LRC").lowercase()
                // The first file seen for a key wins, so roots earlier in searchDirs take priority
                // over later ones with the same base name.
                if (!result.containsKey(baseName)) {
                    result[baseName] = f
                }
            }
        }
    }

    /**
     * 扫描所有目录，建立 lrc 文件索引
     */
    private fun ensureLrcIndex() {
        val now = System.currentTimeMillis()
        // Within 30 seconds of the last scan the old index is kept, but an empty index is rebuilt
        // on every call.
        if (now - lastScanTime < SCAN_CACHE_MS && scannedLrcFiles.isNotEmpty()) return
        lastScanTime = now

        val result = mutableMapOf<String, java.io.File>()
        for (dir in searchDirs) {
            scanDir(java.io.File(dir), result)
        }
        scannedLrcFiles = result
        L.d("LrcFetcher", "lrc index: ${scannedLrcFiles.size} files")
    }

    /**
     * 从本地 .lrc 文件加载歌词
     * 匹配规则：先按候选文件名精确匹配，再找文件名与 title 互相包含的文件
     * 匹配优先级：精确匹配 > 包含匹配
     */
    private fun findLocalLrc(title: String, artist: String): String? {
        val titleLower = title.trim().lowercase()
        val artistLower = artist.trim().lowercase()

        // 优先级1: 精确匹配 "歌曲名 - 艺术家"、"艺术家 - 歌曲名" 或歌曲名
        val candidates = listOf(
            "${titleLower} - ${artistLower}",
            "${artistLower} - ${titleLower}",
            "${titleLower}",
            // 去掉空格或括号后匹配
            "${titleLower.replace(" ", "")}",
            "${titleLower.replace("(", "").replace(")", "")}"
        )
        // Candidates are tried in listed order; title "Hello (Live)" and artist "Bob" try "hello
        // (live) - bob", "bob - hello (live)", "hello (live)", "hello(live)", then "hello live".
        for (key in candidates) {
            scannedLrcFiles[key]?.let { file ->
                return try { file.readText(Charsets.UTF_8) } catch (_: Exception) { null }
            }
        }

        // 优先级2: 遍历所有文件，文件名包含 title 或 title 包含文件名
        for ((baseName, file) in scannedLrcFiles) {
            // Containment is checked in both directions, and the first match in the map's
            // iteration order is returned.
            if (baseName.contains(titleLower) || titleLower.contains(baseName)) {
                return try { file.readText(Charsets.UTF_8) } catch (_: Exception) { null }
            }
        }

        return null
    }

    fun getLrc(title: String, artist: String): List<LrcLine>? {
        // The cache hit needs both strings to be exactly equal, untrimmed and case-sensitive.
        if (title == cachedTitle && artist == cachedArtist && cachedLines != null) return cachedLines
        ensureLrcIndex()
        val lrc = findLocalLrc(title, artist)
        if (lrc != null) {
            val lines = parseLrc(lrc)
            if (lines.isNotEmpty()) {
                cachedTitle = title; cachedArtist = artist; cachedLines = lines
                L.d("LrcFetcher", "local lrc: ${lines.size} lines for $title")
                return lines
            }
        }
        L.d("LrcFetcher", "no local lrc for $title - $artist")
        return null
    }

    /**
     * Returns the index of the last line whose time is not after timeMs, relying on ascending
     * order from parseLrc; -1 when the list is empty or timeMs is before the first line. With
     * times 0, 5000, 9000 and timeMs 6000 it returns 1.
     */
    fun findCurrentLine(lines: List<LrcLine>, timeMs: Long): Int {
        if (lines.isEmpty()) return -1
        var idx = -1
        for (i in lines.indices) { if (lines[i].timeMs <= timeMs) idx = i else break }
        return idx
    }

    fun parseLrc(lrcText: String): List<LrcLine> {
        val lines = mutableListOf<LrcLine>()
        val regex = Regex("\\[(\\d+):(\\d+)(?:\\.(\\d+))?]")
        for (line in lrcText.lines()) {
            val trimmed = line.trim()
            // Header lines such as tag fields keep their bracket text but match no time tag, so
            // they add no entry.
            if (!trimmed.startsWith("[")) continue
            val matchResult = regex.findAll(trimmed)
            val text = trimmed.replace(regex, "").trim()
            // Only tags remain on this line, so it adds no entry.
            if (text.isBlank()) continue
            // A line with several tags, such as [00:10][00:20]chorus, adds one entry per tag with
            // the same text.
            for (match in matchResult) {
                val min = match.groupValues[1].toLongOrNull() ?: continue
                val sec = match.groupValues[2].toLongOrNull() ?: continue
                val ms = if (match.groupValues[3].isNotBlank()) {
                    // The fraction is padded or cut to three digits: "5" gives 500, "12" gives
                    // 120, "1234" gives 123; so [01:02.5] yields 1*60000 + 2*1000 + 500 = 62500.
                    match.groupValues[3].padEnd(3, '0').take(3).toLongOrNull() ?: 0L
                } else 0L
                lines.add(LrcLine(min * 60000 + sec * 1000 + ms, text))
            }
        }
        // Sorting places entries from multi-tag lines in time order, which findCurrentLine depends
        // on.
        if (lines.size > 1) lines.sortBy { it.timeMs }
        return lines
    }
}
