package com.fenvevia.ckzs

/** One condition of a [CardTrigger]: flat data key [dataKey] compared by [operator] to [threshold]. */
data class TriggerCondition(
    val dataKey: String,
    val operator: String,
    val threshold: String,
    val label: String,
)
