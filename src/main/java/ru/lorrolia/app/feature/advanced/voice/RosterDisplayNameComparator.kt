/*
 * Adds a tie-break to another roster comparator: when that comparator rates two participants
 * equal, their display names decide, in ascending order.
 */
package ru.lorrolia.app.feature.advanced.voice

class RosterDisplayNameComparator(
    private val thisBy: Comparator<AdvancedVoiceUiParticipant>,
) : Comparator<AdvancedVoiceUiParticipant> {
    override fun compare(a: AdvancedVoiceUiParticipant, b: AdvancedVoiceUiParticipant): Int {
        val first = thisBy.compare(a, b)
        if (first != 0) return first
        return compareValues(a.displayName, b.displayName)
    }
}
