/*
 * Four outcomes of a voice join acknowledgement; because the interface is sealed, a when
 * expression over it must cover Ok, Rejected, Timeout and Disconnected.
 */
package ru.lorrolia.app.data.realtime

sealed interface VoiceJoinAckResult {
    /**
     * When left out, replaced defaults to false, and both ICE fields default to null.
     */
    data class Ok(
        val sessionId: String?,
        val clientId: String?,
        val myMuted: Boolean,
        val mySpeaking: Boolean,
        val replaced: Boolean = false,
        val iceServersJson: String? = null,
        val iceTransportPolicy: String? = null,
    ) : VoiceJoinAckResult
    data class Rejected(val error: String, val code: String?) : VoiceJoinAckResult
    data object Timeout : VoiceJoinAckResult
    data object Disconnected : VoiceJoinAckResult
}
