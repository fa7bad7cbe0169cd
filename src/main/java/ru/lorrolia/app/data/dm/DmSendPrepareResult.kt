/*
 * Enumerates the possible outcomes of preparing a direct-message send: a ready JSON payload, a
 * rejection with a user-facing message, or one of several failure kinds.
 */
package ru.lorrolia.app.data.dm

sealed interface DmSendPrepareResult {
    data class Ready(val payloadJson: String) : DmSendPrepareResult
    data object EmptyText : DmSendPrepareResult
    data object Unauthorized : DmSendPrepareResult
    data object NetworkError : DmSendPrepareResult
    data object PeerNoKeys : DmSendPrepareResult
    data object SecureKeysUnavailable : DmSendPrepareResult
    data object E2eeNotReady : DmSendPrepareResult
    data class Rejected(val message: String) : DmSendPrepareResult
}
