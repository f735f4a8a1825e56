/*
 * Builds the app's speak page in code and keeps its sound-card grid in step with in-memory card
 * state. build assembles a header row of action buttons, a status line, a three-row scrolling card
 * grid, a looping marquee and a realtime-speak button. rebuildCards then fills the grid from
 * presetSounds and customSounds, minus ignoreList, with triggered cards first. Card taps, deletes,
 * trigger edits and the add dialog change that state and call rebuildCards again. Playback,
 * persistence and screens outside this class are reached through the Callbacks interface. build
 * must run before any method that touches the lateinit views.
 */
package com.fenvevia.ckzs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import java.io.File

/**
 * Owns both the views it creates and the lists they display, so every rebuild reads the same lists
 * that the dialogs and delete buttons change. isDarkMode is read only when a view is built, so
 * changing it affects only views built afterwards.
 */
class SpeakPageBuilder(
    val activity: Activity,
    val ui: UiHelper,
    var isDarkMode: Boolean,
    val handler: Handler,
    private val callbacks: Callbacks
) {

    // ======== UI references ========
    lateinit var cardsContainer: LinearLayout
    /**
     * scrollCards scrolls the whole grid sideways. In build it is itself placed inside a vertical
     * ScrollView, so the grid can scroll both ways.
     */
    lateinit var scrollCards: HorizontalScrollView
    lateinit var tvStatus: TextView
    lateinit var btnRealtime: TextView
    lateinit var marqueeScroll: HorizontalScrollView
    lateinit var marqueeTv: TextView
    /**
     * Assigned in build. While running is true it moves the marquee and reposts itself.
     */
    lateinit var marqueeScrollRunnable: Runnable
    /**
     * Pixels scrolled since the last reset. The runnable counts this itself instead of reading it
     * back from the view.
     */
    var marqueeScrollOffset = 0
    /**
     * A separate main-looper handler that drives only the marquee loop.
     */
    private val marqueeScrollHandler = Handler(Looper.getMainLooper())

    // ======== Instance state ========
    var isEditingCards = false
    /**
     * Kept so hideEditMode can reset the button label even when edit mode ends through a card tap
     * rather than the button.
     */
    private var btnEditView: TextView? = null
    /**
     * Gates the marquee loop. Once it is false, the next tick returns without reposting, and the
     * loop does not restart on its own.
     */
    var running = true
    var trashBin: View? = null
    /**
     * Incremented on each card tap. The donate check uses callbacks.donateClickCount, not this
     * field.
     */
    var clickCount = 0

    // ======== Card data ========
    data class PresetSound(val title: String, val soundFile: String, val color: Int)

    /**
     * Folder scanned by both autoScanSounds and the add dialog. soundFile values in this class
     * hold bare file names, not full paths.
     */
    val SOUND_DIR = "/sdcard/ckzs_sounds"
    /**
     * List order sets the order of presets within each group in rebuildCards. Titles are resolved
     * from resources once, when the builder is constructed.
     */
    var presetSounds = listOf(
        PresetSound(activity.getString(R.string.sound_yield), "effect_comity.ogg", 0xFF4CAF50.toInt()),
        PresetSound(activity.getString(R.string.sound_thanks), "effect_reply_comity.ogg", 0xFF2196F3.toInt()),
        PresetSound(activity.getString(R.string.sound_birthday), "effect_hb.ogg", 0xFFE91E63.toInt()),
        PresetSound(activity.getString(R.string.sound_wishes), "effect_he.ogg", 0xFFFF9800.toInt()),
        PresetSound(activity.getString(R.string.sound_firecracker), "effect_firecrackers.ogg", 0xFFF44336.toInt()),
        PresetSound(activity.getString(R.string.sound_cat), "effect_cat.ogg", 0xFF9C27B0.toInt()),
        PresetSound(activity.getString(R.string.sound_dog), "effect_dog.ogg", 0xFF795548.toInt()),
        PresetSound(activity.getString(R.string.sound_duck), "effect_duck.ogg", 0xFFFFEB3B.toInt()),
        PresetSound(activity.getString(R.string.sound_bird), "effect_bird.ogg", 0xFF00BCD4.toInt()),
        PresetSound(activity.getString(R.string.sound_princess), "effect_get_in_the_car.ogg", 0xFFFF5722.toInt()),
        PresetSound(activity.getString(R.string.sound_whistle), "effect_whistle.ogg", 0xFF607D8B.toInt()),
        PresetSound(activity.getString(R.string.sound_blast), "effect_fart.ogg", 0xFF795548.toInt())
    )
    /**
     * Twelve-colour palette. autoScanSounds cycles through it, and the add dialog shows one swatch
     * per entry.
     */
    val customColors = intArrayOf(
        0xFFE91E63.toInt(), 0xFF9C27B0.toInt(), 0xFF673AB7.toInt(),
        0xFF3F51B5.toInt(), 0xFF2196F3.toInt(), 0xFF00BCD4.toInt(),
        0xFF009688.toInt(), 0xFF4CAF50.toInt(), 0xFF8BC34A.toInt(),
        0xFFFF9800.toInt(), 0xFFFF5722.toInt(), 0xFF795548.toInt()
    )
    /**
     * Cleared and refilled by autoScanSounds; the add dialog appends to it. Membership here is
     * what marks a card as custom in rebuildCards.
     */
    var customSounds = mutableListOf<PresetSound>()
    var selectedCustomColor = 0xFF2196F3.toInt()
    /**
     * Grid row count. rebuildCards deals items across the rows round-robin.
     */
    val MAX_ROWS = 3

    // ======== Ignore / delete ========
    val AUDIO_EXTENSIONS = arrayOf(".ogg", ".mp3", ".wav", ".flac", ".aac", ".m4a")
    /**
     * soundFile names hidden from the grid, for presets and custom sounds alike. autoScanSounds
     * also skips these names when scanning.
     */
    var ignoreList = mutableSetOf<String>()

    // ======== Card trigger system ========
    var cardTriggers = mutableListOf<CardTrigger>()
    val triggerAlreadyFired = mutableMapOf<String, Boolean>()
    val triggerLastFire = mutableMapOf<String, Long>()
    /**
     * Maps soundFile to the FrameLayout wrapper built in rebuildCards. It is cleared at the start
     * of each rebuild and read by flashCard.
     */
    val cardViewsMap = mutableMapOf<String, View>()

    // ======== Audio channel ========
    val AUDIO_CHANNELS = listOf(3, 15)
    /**
     * Index-aligned with AUDIO_CHANNELS. The picker's chosen index selects the label from this
     * list and the stream value from that one.
     */
    val AUDIO_CHANNEL_NAMES = listOf(
        activity.getString(R.string.channel_media_test),
        activity.getString(R.string.channel_navi_normal)
    )
    /**
     * Starts on the first channel when CarProfile.streamType is 3, and on the second otherwise.
     */
    var selectedChannelIndex = if (CarProfile.streamType == 3) 0 else 1

    // ======== Feedback last data (shared across triggers) ========
    var lastFlatData = mapOf<String, Any?>()

    // ==================================================================
    // CALLBACKS
    // ==================================================================

    interface Callbacks {
        // Receives the soundFile string exactly as stored on the card, a bare file name.
        fun playSoundFile(path: String)
        fun showDonateDialog()
        fun checkAndShowDonate()
        fun showMz01Image()
        fun toggleRealtimeSpeak()
        // Two preference files are used here: "ckzs_prefs" for the click count and audio channel,
        // and "ckzs" for gain and the noise gate.
        fun getSharedPreferences(name: String, mode: Int): SharedPreferences
        fun saveIgnoreList()
        fun saveCardTriggers()
        fun openSettings()
        fun openEnginePage()
        fun onVersionClick()
        // Running tap total. rebuildCards' tap handler increments it, writes it back, persists it
        // and checks it for multiples of ten.
        var donateClickCount: Int
    }

    // ==================================================================
    // BUILDER METHODS
    // ==================================================================

    private fun buildAddCard(): View {
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        // The outer box is sw(94) wide and sw(94)+sh(28) tall, the same as in buildCard, so the
        // add tile lines up with the sound cards. The inner tile fills only the top sw(94).
        val cardWithMargin = LinearLayout.LayoutParams(ui.sw(94), ui.sw(94) + ui.sh(28))
        cardWithMargin.rightMargin = ui.sw(8)
        container.layoutParams = cardWithMargin

        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(ui.sw(5), ui.sh(8), ui.sw(5), ui.sh(5))
        card.background = ui.roundedBg(ui.dialogBgColor(isDarkMode), ui.dp(12f))
        card.layoutParams = LinearLayout.LayoutParams(-1, ui.sw(94))

        val plusText = TextView(activity)
        plusText.text = "+"
        plusText.textSize = ui.spSw(28)
        plusText.setTextColor(ui.subTextColor(isDarkMode))
        plusText.typeface = android.graphics.Typeface.DEFAULT_BOLD
        plusText.gravity = Gravity.CENTER
        plusText.layoutParams = LinearLayout.LayoutParams(-1, -1)
        card.addView(plusText)

        container.addView(card)
        // Opens the add dialog. This handler does not check isEditingCards, so it works while
        // editing too.
        container.setOnClickListener { _ ->
            showAddCustomDialog()
        }
        return container
    }

    /**
     * Returns the outer vertical box of one sound card. rebuildCards wraps that box in a
     * FrameLayout, which carries the tap handler and any delete button.
     */
    private fun buildCard(ps: PresetSound, isCustom: Boolean): View {
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        container.setPadding(0, 0, 0, 0)
        val cardWithMargin = LinearLayout.LayoutParams(ui.sw(94), ui.sw(94) + ui.sh(28))
        cardWithMargin.rightMargin = ui.sw(8)
        container.layoutParams = cardWithMargin

        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(ui.sw(5), ui.sh(8), ui.sw(5), ui.sh(5))
        card.background = ui.roundedBg(ps.color, ui.dp(12f))
        card.layoutParams = LinearLayout.LayoutParams(-1, ui.sw(94))

        val titleRow = LinearLayout(activity)
        titleRow.orientation = LinearLayout.HORIZONTAL

        val titleTv = TextView(activity)
        titleTv.text = ps.title
        titleTv.textSize = ui.spSw(14)
        titleTv.setTextColor(ui.textColor(isDarkMode))
        titleTv.typeface = android.graphics.Typeface.DEFAULT_BOLD
        titleTv.maxLines = 1
        titleTv.tag = "card_title"
        titleTv.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        titleRow.addView(titleTv)

        val triggerIcon = TextView(activity)
        // A card counts as triggered when any CardTrigger names the same soundFile. That choice
        // sets the glyph and its colour: a yellow bolt for triggered cards, a grey gear otherwise.
        val hasTrigger = cardTriggers.any { it.soundFile == ps.soundFile }
        triggerIcon.text = if (hasTrigger) "⚡" else "⚙"
        triggerIcon.textSize = ui.spSw(18)
        // The tag embeds the soundFile, so findTriggerIcon can find this icon again without
        // holding a reference to it.
        triggerIcon.tag = "trigger_icon_${ps.soundFile}"
        triggerIcon.setTextColor(if (hasTrigger) 0xFFFFFF00.toInt() else Color.parseColor("#AAAAAA"))
        triggerIcon.isClickable = true
        triggerIcon.isFocusable = true
        triggerIcon.setPadding(ui.dp(8), 0, 0, 0)
        triggerIcon.setOnClickListener {
            // Creates a new helper on every tap and hands it the live cardTriggers list and the
            // latest lastFlatData. When triggers change, they are saved and the grid is rebuilt,
            // which refreshes the icon, its colour and the card's place in the sort.
            TriggerDialogHelper(activity, ui, isDarkMode, handler).show(
                ps.soundFile,
                ps.title,
                cardTriggers,
                VehicleDataFormatter.getTriggerKeyOptions(),
                lastFlatData,
                object : TriggerDialogHelper.Listener {
                    override fun onTriggersChanged() {
                        callbacks.saveCardTriggers()
                        rebuildCards()
                    }
                }
            )
        }
        titleRow.addView(triggerIcon)

        card.addView(titleRow)

        val sub = TextView(activity)
        // Custom cards show the file name after its last slash (the whole name if there is none)
        // on one line. Presets repeat their title on up to two lines.
        if (isCustom) {
            sub.text = ps.soundFile.substringAfterLast("/")
            sub.textSize = ui.spSw(9)
            sub.maxLines = 1
            sub.setPadding(0, ui.dp(2), 0, 0)
        } else {
            sub.text = ps.title
            sub.textSize = ui.spSw(10)
            sub.maxLines = 2
            sub.setPadding(0, ui.sh(5), 0, 0)
        }
        sub.setTextColor(0xCCFFFFFF.toInt())
        // The subtitle shares the "card_title" tag with the title, so a lookup by that tag can
        // return either view.
        sub.tag = "card_title"
        card.addView(sub)

        container.addView(card)
        container.elevation = ui.dp(4f).toFloat()
        // Leaves this box non-clickable, so taps fall through to the clickable FrameLayout that
        // rebuildCards wraps around it.
        setupCardTouch(container, ps)
        return container
    }

    /**
     * Builds a white, bold, centred label on a rounded pill in the given colour. The caller may
     * replace the padding afterwards, as build does.
     */
    private fun buildSpeakButton(text: String, color: Int): TextView {
        val tv = TextView(activity)
        tv.text = text
        tv.textSize = ui.spSw(14)
        tv.setTextColor(-1)
        tv.typeface = android.graphics.Typeface.DEFAULT_BOLD
        tv.gravity = Gravity.CENTER
        tv.setPadding(ui.sw(20), ui.sh(8), ui.sw(20), ui.sh(8))
        tv.background = ui.roundedBg(color, ui.dp(18f))
        return tv
    }

    /**
     * Walks the view tree that rebuildCards builds: cardsContainer, then one HorizontalScrollView
     * per row, then its LinearLayout row, then the card wrappers. It returns the first icon tagged
     * for soundFile, or null when that card is hidden or not built.
     */
    private fun findTriggerIcon(soundFile: String): TextView? {
        for (i in 0 until cardsContainer.childCount) {
            val rowScroll = cardsContainer.getChildAt(i) as? HorizontalScrollView ?: continue
            val rowLayout = rowScroll.getChildAt(0) as? LinearLayout ?: continue
            for (j in 0 until rowLayout.childCount) {
                val card = rowLayout.getChildAt(j)
                val icon = card.findViewWithTag<TextView>("trigger_icon_$soundFile")
                if (icon != null) return icon
            }
        }
        return null
    }

    /**
     * Throws away every card view and map entry and rebuilds the grid from current state. It runs
     * after every state change: trigger edits, deletes, adds and edit-mode switches.
     */
    fun rebuildCards() {
        cardsContainer.removeAllViews()
        cardViewsMap.clear()

        val allItems = mutableListOf<PresetSound>()
        val hasTriggerSet = mutableSetOf<String>()
        // Collects each triggered soundFile once, however many triggers name it.
        for (t in cardTriggers) hasTriggerSet.add(t.soundFile)

        // Ignored sounds are dropped before sorting, so they take no slot in any row.
        val activePresets = presetSounds.filter { it.soundFile !in ignoreList }
        val activeCustoms = customSounds.filter { it.soundFile !in ignoreList }

        // Sort: triggered cards first, then non-triggered
        val presetsWithTrigger = activePresets.filter { it.soundFile in hasTriggerSet }
        // Each filter keeps the source list's order, so the groups below stay stable across
        // rebuilds.
        val customsWithTrigger = activeCustoms.filter { it.soundFile in hasTriggerSet }
        val presetsNoTrigger = activePresets.filter { it.soundFile !in hasTriggerSet }
        val customsNoTrigger = activeCustoms.filter { it.soundFile !in hasTriggerSet }

        // The order is triggered presets, triggered customs, untriggered presets, then untriggered
        // customs. For example, with one trigger on effect_cat.ogg, the cat card comes first and
        // the other eleven presets follow in list order.
        allItems.addAll(presetsWithTrigger)
        allItems.addAll(customsWithTrigger)
        allItems.addAll(presetsNoTrigger)
        allItems.addAll(customsNoTrigger)

        // Decides the subtitle style by membership in customSounds, so a file listed in both lists
        // is drawn as custom.
        val customFiles = customSounds.map { it.soundFile }.toSet()

        // Add "+ " card at end
        allItems.add(PresetSound("+", "", 0))

        // Build 3 rows
        val rows = Array(MAX_ROWS) { LinearLayout(activity) }
        // Each row gets its own HorizontalScrollView, so rows scroll independently. Rows after the
        // first get sh(8) of top spacing.
        for (i in 0 until MAX_ROWS) {
            rows[i].orientation = LinearLayout.HORIZONTAL
            rows[i].setPadding(0, if (i > 0) ui.sh(8) else 0, 0, 0)
            val scroll = HorizontalScrollView(activity)
            scroll.addView(rows[i])
            cardsContainer.addView(scroll)
        }

        // Items are dealt round-robin. For example, twelve presets plus the add tile make 13
        // items: row 0 gets indices 0, 3, 6, 9 and 12 (the add tile), while rows 1 and 2 get four
        // cards each.
        allItems.forEachIndexed { index, ps ->
            val rowIdx = index % MAX_ROWS
            val target = rows[rowIdx]

            // The add-tile sentinel is recognised by title "+" together with an empty soundFile.
            // Cards built from scanned or chosen files carry a file name, so they do not match.
            if (ps.title == "+" && ps.soundFile.isEmpty()) {
                target.addView(buildAddCard())
                return@forEachIndexed
            }

            val isCustom = ps.soundFile in customFiles
            val card = buildCard(ps, isCustom)
            val lp = card.layoutParams
            // The wrapper takes over the card's size and right margin, and the card fills it. This
            // lets the delete button overlay the card's top-right corner.
            val container = FrameLayout(activity)
            container.addView(card, FrameLayout.LayoutParams(-1, -1))
            container.layoutParams = lp
            container.tag = "card_${ps.soundFile}"
            container.isClickable = true
            container.isFocusable = false
            cardViewsMap[ps.soundFile] = container

            val file = ps.soundFile
            // Captures file by value, so each handler plays its own card even after later loop
            // iterations.
            container.setOnClickListener { _ ->
                if (isEditingCards) { hideEditMode(); return@setOnClickListener }
                // Any exception from the flash is swallowed, so playback and counting still run.
                try { flashCard(file) } catch (e: Exception) {}
                callbacks.playSoundFile(file)
                clickCount++
                val count = callbacks.donateClickCount + 1
                callbacks.donateClickCount = count
                callbacks.getSharedPreferences("ckzs_prefs", MODE_PRIVATE).edit().putInt("donate_click_count", count).apply()
                if (count > 0 && count % 10 == 0) callbacks.checkAndShowDonate()
            }

            // In edit mode each card gets an X button and is dimmed to 0.7 alpha. The add tile
            // never gets an X, because the loop returns before this point.
            if (isEditingCards) {
                val deleteBtn = TextView(activity)
                deleteBtn.text = "X"
                deleteBtn.textSize = 18f
                deleteBtn.setTextColor(-1)
                deleteBtn.typeface = android.graphics.Typeface.DEFAULT_BOLD
                deleteBtn.gravity = Gravity.CENTER
                deleteBtn.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4))
                deleteBtn.background = ui.roundedBg(0xFFFF3333.toInt(), ui.dp(12f))
                deleteBtn.tag = "delete_btn"
                deleteBtn.isClickable = true
                deleteBtn.isFocusable = true
                val dp8 = FrameLayout.LayoutParams(ui.dp(36), ui.dp(36))
                dp8.gravity = Gravity.END or Gravity.TOP
                dp8.topMargin = ui.dp(2)
                dp8.rightMargin = ui.dp(2)
                deleteBtn.layoutParams = dp8
                deleteBtn.elevation = ui.dp(8f).toFloat()
                val deleteFile = ps.soundFile
                // Deleting adds the file to ignoreList rather than removing it from a list, which
                // is how presets can be hidden. isEditingCards is unchanged, so the rebuilt grid
                // still shows X buttons.
                deleteBtn.setOnClickListener { _ ->
                    ignoreList.add(deleteFile)
                    callbacks.saveIgnoreList()
                    rebuildCards()
                }
                container.addView(deleteBtn)
                card.alpha = 0.7f
            }

            target.addView(container)
        }
    }

    /**
     * Turns off click and focus on buildCard's box. A non-clickable view does not consume the tap,
     * so it reaches the FrameLayout parent. The ps argument is not read.
     */
    private fun setupCardTouch(container: View, ps: PresetSound) {
        container.isClickable = false
        container.isFocusable = false
    }

    /**
     * Offers the audio files in SOUND_DIR for a new card. If the folder is missing or unreadable,
     * listFiles returns null, which ends up as an empty list, so the status line shows the folder
     * path and no dialog opens.
     */
    private fun showAddCustomDialog() {
        val dir = File(SOUND_DIR)
        val audioFiles = dir.listFiles()?.filter { f -> f.isFile && AUDIO_EXTENSIONS.any { f.name.endsWith(it) } }?.map { it.name } ?: emptyList()
        if (audioFiles.isEmpty()) {
            tvStatus.text = "声音目录无文件: $SOUND_DIR"
            tvStatus.visibility = View.VISIBLE
            return
        }

        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        // Paddings and swatch sizes in this dialog are raw pixels, not scaled through ui like the
        // rest of the page.
        layout.setPadding(40, 30, 40, 10)
        layout.setBackgroundColor(ui.dialogBgColor(isDarkMode))

        val etTitle = EditText(activity)
        etTitle.hint = "卡片名称"
        etTitle.setTextColor(ui.textColor(isDarkMode))
        etTitle.setHintTextColor(0xFF888888.toInt())
        etTitle.setPadding(0, 0, 0, 24)
        layout.addView(etTitle)

        val spinner = Spinner(activity)
        // Both overrides recolour the stock row text, so it stays readable on the dark dialog
        // background.
        val fileAdapter = object : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, audioFiles) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                (v as? TextView)?.setTextColor(ui.textColor(isDarkMode))
                return v
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getDropDownView(position, convertView, parent)
                (v as? TextView)?.setTextColor(ui.textColor(isDarkMode))
                return v
            }
        }
        spinner.adapter = fileAdapter
        layout.addView(spinner)

        val colorLabel = TextView(activity)
        colorLabel.text = "选择颜色："
        colorLabel.setPadding(0, 20, 0, 8)
        colorLabel.textSize = 14f
        colorLabel.setTextColor(0xFF333333.toInt())
        layout.addView(colorLabel)

        val colorLayout = LinearLayout(activity)
        colorLayout.orientation = LinearLayout.HORIZONTAL
        // The selection resets to the first colour each time the dialog opens. A swatch at 0.5
        // alpha marks the current choice, and tapping a swatch restores all the others to 1.
        selectedCustomColor = customColors[0]
        val colorViews = mutableListOf<View>()
        for (c in customColors) {
            val colorView = View(activity)
            colorView.layoutParams = LinearLayout.LayoutParams(48, 48).apply { rightMargin = 8 }
            colorView.background = ui.roundedBg(c, 8f)
            val cc = c
            colorView.setOnClickListener {
                selectedCustomColor = cc
                for (v in colorViews) v.alpha = 1f
                colorView.alpha = 0.5f
            }
            colorViews.add(colorView)
            colorLayout.addView(colorView)
        }
        colorViews[0].alpha = 0.5f
        layout.addView(colorLayout)

        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.add_custom_sound)).setView(layout)
            .setPositiveButton(activity.getString(R.string.add)) { _, _ ->
                val title = etTitle.text.toString().trim()
                if (title.isEmpty()) return@setPositiveButton
                // selectedItemPosition indexes the same audioFiles list that backs the adapter, so
                // it maps straight to a file name.
                val selectedFile = audioFiles[spinner.selectedItemPosition]
                // Added only to the in-memory list. The next autoScanSounds call clears
                // customSounds and refills it from the folder.
                customSounds.add(PresetSound(title, selectedFile, selectedCustomColor))
                rebuildCards()
            }
            .setNegativeButton(activity.getString(R.string.cancel), null).create()
        dialog.show()
        // The window background is set once the dialog is showing, so dark mode covers the frame
        // around the custom layout.
        dialog.window?.decorView?.setBackgroundColor(ui.dialogBgColor(isDarkMode))
    }

    /**
     * Rebuilds customSounds from SOUND_DIR. It skips files whose names match a preset file or
     * appear in ignoreList. Sorting by name keeps card order and colours the same from scan to
     * scan.
     */
    fun autoScanSounds() {
        customSounds.clear()
        val dir = File(SOUND_DIR)
        val presetFiles = presetSounds.map { it.soundFile }.toSet()
        var idx = 0
        val files = dir.listFiles()
            ?.filter { f -> f.isFile && AUDIO_EXTENSIONS.any { f.name.endsWith(it) } }
            ?.sortedBy { it.name }
        files?.forEach { file ->
            if (file.name !in presetFiles && file.name !in ignoreList) {
                // The title drops the last extension and a leading "effect_". For example,
                // effect_horn.ogg becomes "horn", and a.b.mp3 becomes "a.b".
                val name = file.name.substringBeforeLast(".").removePrefix("effect_")
                // idx counts only files actually added, so colours cycle with no gaps. The 13th
                // added file wraps back to customColors[0].
                val color = customColors[idx % customColors.size]
                idx++
                customSounds.add(PresetSound(name, file.name, color))
            }
        }
    }

    /**
     * Creates all top-level views and assigns the lateinit fields, then starts the marquee loop.
     * It does not fill the grid; rebuildCards does that.
     */
    fun build(): LinearLayout {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.background = ui.createGradientBg(isDarkMode)
        root.setPadding(0, ui.dp(4), 0, ui.dp(4))

        // ===== HEADER =====
        val header = LinearLayout(activity)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(ui.sw(12), ui.sh(25), ui.sw(12), ui.sh(28))

        val tvTitle = TextView(activity)
        tvTitle.text = activity.getString(R.string.app_title_outside)
        tvTitle.textSize = ui.spSw(18)
        tvTitle.setTextColor(ui.textColor(isDarkMode))
        tvTitle.typeface = android.graphics.Typeface.DEFAULT_BOLD
        header.addView(tvTitle)

        val tvVersion = TextView(activity)
        tvVersion.text = "V3.06.88"
        tvVersion.textSize = ui.spSw(9)
        tvVersion.setTextColor(ui.subTextColor(isDarkMode))
        tvVersion.setPadding(ui.dp(8), 0, 0, 0)
        tvVersion.setOnClickListener { callbacks.onVersionClick() }
        header.addView(tvVersion)

        val spacer = View(activity)
        // A weight-1 spacer takes all free width, pushing the buttons to the right end of the
        // header.
        spacer.layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
        header.addView(spacer)

        val btnEdit = TextView(activity)
        btnEditView = btnEdit
        btnEdit.text = activity.getString(R.string.edit)
        btnEdit.textSize = 12f; btnEdit.setTextColor(-1)
        btnEdit.gravity = Gravity.CENTER
        btnEdit.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
        btnEdit.background = GradientDrawable().apply { setColor(0xFF2196F3.toInt()); cornerRadius = ui.dp(6).toFloat() }
        // Toggles edit mode. Only entering it sets the label here; hideEditMode restores "edit"
        // through btnEditView.
        btnEdit.setOnClickListener(View.OnClickListener {
            if (isEditingCards) {
                hideEditMode()
            } else {
                showEditMode()
                btnEdit.text = activity.getString(R.string.done)
            }
        })
        val editLp = LinearLayout.LayoutParams(-2, -2); editLp.leftMargin = ui.dp(5)
        header.addView(btnEdit, editLp)

        val btnChannel = TextView(activity)
        btnChannel.text = AUDIO_CHANNEL_NAMES[selectedChannelIndex]
        btnChannel.textSize = 12f; btnChannel.setTextColor(-1)
        btnChannel.gravity = Gravity.CENTER
        btnChannel.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
        btnChannel.background = GradientDrawable().apply { setColor(0xFFFF9800.toInt()); cornerRadius = ui.dp(6).toFloat() }
        btnChannel.setOnClickListener(View.OnClickListener {
            val items = AUDIO_CHANNEL_NAMES.toTypedArray<CharSequence>()
            val chDialog = AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.select_channel))
                .setSingleChoiceItems(items, selectedChannelIndex) { d, which ->
                    selectedChannelIndex = which
                    val ch = AUDIO_CHANNELS[which]
                    CarProfile.streamTypeOverride = ch
                    callbacks.getSharedPreferences("ckzs_prefs", MODE_PRIVATE).edit().putInt("audio_stream_type", ch).apply()
                    btnChannel.text = AUDIO_CHANNEL_NAMES[selectedChannelIndex]
                    L.d("MainActivity", "audio channel changed to $ch (${AUDIO_CHANNEL_NAMES[selectedChannelIndex]})")
                    d.dismiss()
                }
                .setNegativeButton(activity.getString(R.string.cancel), null).create()
            // Recolouring waits until the dialog is shown, when its list view exists.
            chDialog.setOnShowListener { d2 ->
                chDialog.window?.decorView?.setBackgroundColor(ui.dialogBgColor(isDarkMode))
                chDialog.listView?.setBackgroundColor(ui.dialogBgColor(isDarkMode))
                val adapter = chDialog.listView?.adapter
                if (adapter != null) {
                    for (i in 0 until adapter.count) {
                        // getChildAt returns null for rows without a laid-out view, and the type
                        // check skips them.
                        val v = chDialog.listView?.getChildAt(i)
                        if (v is TextView) {
                            v.setTextColor(ui.textColor(isDarkMode))
                        }
                    }
                }
            }
            chDialog.show()
        })
        val chLp = LinearLayout.LayoutParams(-2, -2); chLp.leftMargin = ui.dp(5)
        header.addView(btnChannel, chLp)

        // Gain button: shows current value
        val btnGain = TextView(activity)
        // The label reads the stored gain, defaulting to 3000, while the dialog starts from
        // OutsidePlayService.getGainValue(), so the two can differ until a value is saved.
        btnGain.text = "扩音:${callbacks.getSharedPreferences("ckzs", MODE_PRIVATE).getInt("gain", 3000)}"
        btnGain.textSize = 12f; btnGain.setTextColor(-1)
        btnGain.gravity = Gravity.CENTER
        btnGain.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
        btnGain.background = GradientDrawable().apply { setColor(0xFF4CAF50.toInt()); cornerRadius = ui.dp(6).toFloat() }
        btnGain.setOnClickListener(View.OnClickListener {
            val cur = OutsidePlayService.getGainValue()
            val sb = SeekBar(activity)
            // The slider covers 0 to 5000. The label only tracks the thumb; nothing is applied
            // until the user confirms.
            sb.max = 5000; sb.progress = cur
            sb.setPadding(ui.dp(40), ui.dp(20), ui.dp(40), ui.dp(20))
            val tvG = TextView(activity)
            tvG.text = "$cur mB"; tvG.gravity = Gravity.CENTER; tvG.textSize = 16f
            tvG.setTextColor(ui.textColor(isDarkMode))
            sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    tvG.text = "$progress mB"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
            val ll = LinearLayout(activity)
            ll.orientation = LinearLayout.VERTICAL
            ll.setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(8))
            ll.setBackgroundColor(ui.dialogBgColor(isDarkMode))
            ll.addView(tvG); ll.addView(sb)
            val gainDialog = AlertDialog.Builder(activity).setTitle("扩音调节 (0-5000 mB-越大噪声越大--失真)").setView(ll)
                .setPositiveButton("确定") { _, _ ->
                    val v = sb.progress
                    OutsidePlayService.setGainValue(v)
                    callbacks.getSharedPreferences("ckzs", MODE_PRIVATE).edit().putInt("gain", v).commit()
                    btnGain.text = "扩音:$v"
                }
                .setNegativeButton(activity.getString(R.string.cancel), null).create()
            gainDialog.show()
            gainDialog.window?.decorView?.setBackgroundColor(ui.dialogBgColor(isDarkMode))
        })
        val gainLp = LinearLayout.LayoutParams(-2, -2); gainLp.leftMargin = ui.dp(5)
        header.addView(btnGain, gainLp)

        // Noise gate button: shows current threshold
        val btnNoise = TextView(activity)
        // Defaults to 50 when nothing has been stored.
        btnNoise.text = "降噪:${callbacks.getSharedPreferences("ckzs", MODE_PRIVATE).getInt("noise_gate", 50)}"
        btnNoise.textSize = 12f; btnNoise.setTextColor(-1)
        btnNoise.gravity = Gravity.CENTER
        btnNoise.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
        btnNoise.background = GradientDrawable().apply { setColor(0xFFE91E63.toInt()); cornerRadius = ui.dp(6).toFloat() }
        btnNoise.setOnClickListener(View.OnClickListener {
            val cur = OutsidePlayService.getNoiseGateThreshold()
            val sb = SeekBar(activity)
            // Same pattern as the gain dialog, over a 0 to 800 range, with the value applied and
            // stored only on confirm.
            sb.max = 800; sb.progress = cur
            sb.setPadding(ui.dp(40), ui.dp(20), ui.dp(40), ui.dp(20))
            val tvN = TextView(activity)
            tvN.text = "$cur (0=关, 推荐值30/50)"; tvN.gravity = Gravity.CENTER; tvN.textSize = 16f
            tvN.setTextColor(ui.textColor(isDarkMode))
            sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    tvN.text = "$progress (0=关, 推荐值30/50)"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
            val ll = LinearLayout(activity)
            ll.orientation = LinearLayout.VERTICAL
            ll.setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(8))
            ll.setBackgroundColor(ui.dialogBgColor(isDarkMode))
            ll.addView(tvN); ll.addView(sb)
            val noiseDialog = AlertDialog.Builder(activity).setTitle("降噪 (0-800, 防啸叫)").setView(ll)
                .setPositiveButton("确定") { _, _ ->
                    val v = sb.progress
                    OutsidePlayService.setNoiseGateThreshold(v)
                    callbacks.getSharedPreferences("ckzs", MODE_PRIVATE).edit().putInt("noise_gate", v).commit()
                    btnNoise.text = "降噪:$v"
                }
                .setNegativeButton(activity.getString(R.string.cancel), null).create()
            noiseDialog.show()
            noiseDialog.window?.decorView?.setBackgroundColor(ui.dialogBgColor(isDarkMode))
        })
        val noiseLp = LinearLayout.LayoutParams(-2, -2); noiseLp.leftMargin = ui.dp(5)
        header.addView(btnNoise, noiseLp)

        val btnEngine = TextView(activity)
        btnEngine.text = "引擎模拟"
        btnEngine.textSize = 12f; btnEngine.setTextColor(-1)
        btnEngine.gravity = Gravity.CENTER
        btnEngine.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
        btnEngine.background = GradientDrawable().apply { setColor(0xFF9C27B0.toInt()); cornerRadius = ui.dp(6).toFloat() }
        btnEngine.setOnClickListener(View.OnClickListener {
            callbacks.openEnginePage()
        })
        val engineLp = LinearLayout.LayoutParams(-2, -2); engineLp.leftMargin = ui.dp(5)
        header.addView(btnEngine, engineLp)

        val btnDonate = TextView(activity)
        btnDonate.text = "赞助"
        btnDonate.textSize = 12f; btnDonate.setTextColor(-1)
        btnDonate.gravity = Gravity.CENTER
        btnDonate.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
        btnDonate.background = GradientDrawable().apply { setColor(0xFFFF6B6B.toInt()); cornerRadius = ui.dp(6).toFloat() }
        btnDonate.setOnClickListener(View.OnClickListener {
            callbacks.showDonateDialog()
        })
        val donLp = LinearLayout.LayoutParams(-2, -2); donLp.leftMargin = ui.dp(5)
        header.addView(btnDonate, donLp)

        val btnSet = TextView(activity)
        btnSet.text = "设置"
        btnSet.textSize = 12f; btnSet.setTextColor(-1)
        btnSet.gravity = Gravity.CENTER
        btnSet.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
        btnSet.background = GradientDrawable().apply { setColor(0xFF607D8B.toInt()); cornerRadius = ui.dp(6).toFloat() }
        btnSet.setOnClickListener(View.OnClickListener {
            callbacks.openSettings()
        })
        val setLp = LinearLayout.LayoutParams(-2, -2); setLp.leftMargin = ui.dp(5)
        header.addView(btnSet, setLp)

        root.addView(header)
        // ===== STATUS =====
        tvStatus = TextView(activity)
        tvStatus.text = ""
        tvStatus.textSize = ui.spSw(9)
        tvStatus.setTextColor(0xFF444444.toInt())
        tvStatus.setPadding(ui.sw(12), 0, ui.sw(12), ui.dp(2))
        // Stays hidden until showAddCustomDialog writes a message and makes it visible.
        tvStatus.visibility = View.GONE
        root.addView(tvStatus)

        // ===== CARDS (3-row grid) =====
        scrollCards = HorizontalScrollView(activity)
        scrollCards.setPadding(0, ui.dp(2), 0, 0)
        cardsContainer = LinearLayout(activity)
        cardsContainer.orientation = LinearLayout.VERTICAL
        cardsContainer.gravity = Gravity.TOP
        cardsContainer.setPadding(ui.sw(6), 0, ui.sw(6), 0)
        scrollCards.addView(cardsContainer)
        // A vertical ScrollView wraps the horizontal one, and weight 1 gives the grid all height
        // left over by the other views.
        val vScroll = ScrollView(activity)
        vScroll.addView(scrollCards)
        root.addView(vScroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // ===== MARQUEE =====
        marqueeScroll = HorizontalScrollView(activity)
        marqueeScroll.isHorizontalScrollBarEnabled = false
        marqueeTv = TextView(activity)
        // The text holds the same passage twice, so jumping back to 0 at half the view's width
        // shows nearly the same content and the loop looks continuous.
        marqueeTv.text = "    魔迪智声  使用需要ADB权限，软件3天试用体验功能无限制 过了试用期卡片播放实时喊话不受影响，除了设置部分功能无法设置app正常免费使用同时微信小程序搜魔迪智声可以wifi连接控制播放卡片。如果您认可本app可赞赏 ! 升级硬件改装 关注：示例工坊抖音       关注公众号：示例车友    " +
                "    魔迪智声  使用需要ADB权限，软件3天试用体验功能无限制 过了试用期卡片播放实时喊话不受影响，除了设置部分功能无法设置app正常免费使用同时微信小程序搜魔迪智声可以wifi连接控制播放卡片。如果您认可本app可赞赏 ! 升级硬件改装 关注：示例工坊抖音       关注公众号：示例车友    "
        marqueeTv.textSize = ui.spSw(14)
        marqueeTv.setTextColor(-1)
        marqueeTv.isSingleLine = true
        marqueeTv.setPadding(ui.dp(16), ui.sh(8), ui.dp(16), ui.sh(8))
        marqueeScroll.addView(marqueeTv)
        marqueeTv.setOnClickListener { view ->
            callbacks.showMz01Image()
        }
        // Each tick scrolls 2 px and reposts after 30 ms, roughly 67 px per second.
        marqueeScrollRunnable = object : Runnable {
            override fun run() {
                if (!running) return
                marqueeScroll.smoothScrollBy(2, 0)
                marqueeScrollOffset += 2
                val tvWidth = marqueeTv.width
                // Waiting for a positive width stops a view not yet measured from resetting on
                // every tick. For example, a 3000 px wide text resets when the offset reaches
                // 1500, after 750 ticks or about 22.5 seconds.
                if (tvWidth > 0 && marqueeScrollOffset >= tvWidth / 2) {
                    marqueeScroll.scrollTo(0, 0)
                    marqueeScrollOffset = 0
                }
                marqueeScrollHandler.postDelayed(this, 30)
            }
        }
        // The first tick runs one second after build, so layout can happen first.
        marqueeScrollHandler.postDelayed(marqueeScrollRunnable, 1000)
        root.addView(marqueeScroll, LinearLayout.LayoutParams(-1, -2))

        // ===== REALTIME SPEAK =====
        btnRealtime = buildSpeakButton(activity.getString(R.string.realtime_speak), 0xFF4CAF50.toInt())
        // Replaces the horizontal padding from buildSpeakButton, because the button is stretched
        // full width by its layout params instead.
        btnRealtime.setPadding(0, ui.sh(12), 0, ui.sh(12))
        btnRealtime.setOnClickListener(View.OnClickListener {
            callbacks.toggleRealtimeSpeak()
        })
        val speakLp = LinearLayout.LayoutParams(-1, -2)
        speakLp.leftMargin = ui.sw(12); speakLp.rightMargin = ui.sw(12)
        speakLp.topMargin = ui.sh(15); speakLp.bottomMargin = ui.sh(10)
        root.addView(btnRealtime, speakLp)

        return root
    }

    /**
     * Briefly highlights a card that is playing. Child 0 of the wrapper is the box from buildCard.
     * Its current background, possibly none, is saved and then swapped for yellow.
     */
    fun flashCard(soundFile: String) {
        val container = cardViewsMap[soundFile] ?: return
        val card = (container as? FrameLayout)?.getChildAt(0) ?: return
        val originalBg = card.background
        card.background = ui.roundedBg(0xFFFFFF00.toInt(), 16f)
        // Puts the saved background back after 300 ms on the shared handler. Nothing happens if
        // the card is not in cardViewsMap.
        handler.postDelayed({
            card.background = originalBg
        }, 300)
    }

    /**
     * Clears the flag and the button label before rebuilding, so the new grid is drawn without
     * delete buttons.
     */
    fun hideEditMode() {
        L.d("CKZS_Edit", "hideEditMode called")
        isEditingCards = false
        btnEditView?.text = activity.getString(R.string.edit)
        rebuildCards()
    }

    /**
     * Sets the flag before rebuilding, because rebuildCards reads it to add delete buttons. If the
     * rebuild throws, the flag is put back to false.
     */
    fun showEditMode() {
        L.d("CKZS_Edit", "showEditMode called, isEditingCards=$isEditingCards")
        isEditingCards = true
        try {
            rebuildCards()
        } catch (e: Exception) {
            L.e("CKZS_Edit", "rebuildCards failed", e)
            isEditingCards = false
        }
        L.d("CKZS_Edit", "showEditMode done")
    }

    /**
     * Recolours trigger icons in place without a rebuild. Only the colour changes; each glyph
     * stays as buildCard drew it until the next rebuildCards. Untriggered icons get #666666, a
     * darker grey than buildCard's #AAAAAA.
     */
    fun updateTriggerIcons() {
        for (t in cardTriggers) {
            val icon = findTriggerIcon(t.soundFile)
            icon?.setTextColor(0xFFFFFF00.toInt())
        }
        val triggered = cardTriggers.map { it.soundFile }.toSet()
        for (ps in presetSounds + customSounds) {
            if (ps.soundFile !in triggered) {
                val icon = findTriggerIcon(ps.soundFile)
                icon?.setTextColor(Color.parseColor("#666666"))
            }
        }
    }
}
