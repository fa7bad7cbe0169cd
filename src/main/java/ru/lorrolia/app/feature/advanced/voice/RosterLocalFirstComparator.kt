/*
 * Sorts the local-session participant first by comparing b to a, which puts true before false.
 */
package ru.lorrolia.app.feature.advanced.voice

class RosterLocalFirstComparator : Comparator<AdvancedVoiceUiParticipant> {
    override fun compare(a: AdvancedVoiceUiParticipant, b: AdvancedVoiceUiParticipant): Int =
        compareValues(b.isLocalSession, a.isLocalSession)
}
