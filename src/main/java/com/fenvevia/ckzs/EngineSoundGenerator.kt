package com.fenvevia.ckzs

/** 引擎声音类型（EngineSimulator 按 key 记录当前类型）。 */
object EngineSoundGenerator {
    enum class EngineType(val key: String) {
        DEFAULT("i4_german_1"),
    }
}
