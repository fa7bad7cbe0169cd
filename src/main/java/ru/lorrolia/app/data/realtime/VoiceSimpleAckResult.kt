/*
 * Outcome of an acknowledged voice request: success, rejection with an error and optional code,
 * timeout, or disconnection.
 */
package ru.lorrolia.app.data.realtime

sealed interface VoiceSimpleAckResult {
    data object Ok : VoiceSimpleAckResult
    data class Rejected(val error: String, val code: String? = null) : VoiceSimpleAckResult
    data object Timeout : VoiceSimpleAckResult
    data object Disconnected : VoiceSimpleAckResult
}
