/*
 * Pairs a card id with a delay in seconds, defaulting to 5.
 */
package com.fenvevia.ckzs

data class LinkageCardStep(
    val cardId: Int,
    var delaySeconds: Int = 5,
)
