/*
 * Falls back to ascending session key whenever the wrapped roster comparator rates two
 * participants equal, and passes any nonzero result through unchanged.
 */
package ru.lorrolia.app.feature.advanced.voice

class RosterSessionKeyComparator(
    private val thisBy: Comparator<AdvancedVoiceUiParticipant>,
) : Comparator<AdvancedVoiceUiParticipant> {
    override fun compare(a: AdvancedVoiceUiParticipant, b: AdvancedVoiceUiParticipant): Int {
        val first = thisBy.compare(a, b)
        if (first != 0) return first
        return compareValues(a.sessionKey, b.sessionKey)
    }
}
