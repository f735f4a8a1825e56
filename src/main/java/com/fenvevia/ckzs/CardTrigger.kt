package com.fenvevia.ckzs

/**
 * A card's trigger rule: play [soundFile] when its [conditions] hold, joined by [logicMode]
 * ("AND" or "OR"); [playCount] 0 loops; at most once per [cooldownSec].
 */
data class CardTrigger(
    val soundFile: String,
    val conditions: List<TriggerCondition>,
    val logicMode: String,
    val cooldownSec: Long,
    val playCount: Int,
    val dndEnabled: Boolean,
    val interruptOnFail: Boolean,
)
