/*
 * Holds one trigger, as type plus value, with its ordered card steps and an enabled flag.
 */
package com.fenvevia.ckzs

data class LinkageEntry(
    var id: Int,
    var triggerType: TriggerType,
    var triggerValue: String,
    var ledCards: List<LinkageCardStep> = emptyList(),
    var isEnabled: Boolean = true,
) {
    fun ledCardIds(): List<Int> = ledCards.map { it.cardId }

    /**
     * Joins the enum constant's name and the value with an underscore.
     */
    fun triggerKey(): String = "${triggerType.name}_${triggerValue}"
}
