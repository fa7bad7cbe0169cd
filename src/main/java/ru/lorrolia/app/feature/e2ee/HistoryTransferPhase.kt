/*
 * Sealed set of states for moving history from an old app device to a new app. WaitingForWeb and
 * PayloadReady carry the session id, SAS display and device name, and Error states whether
 * creating a session may be retried.
 */
package ru.lorrolia.app.feature.e2ee

/**
 * Состояние перехода истории старого app-устройства -> новый app.
 */
sealed interface HistoryTransferPhase {
  data object Idle : HistoryTransferPhase

  data object Creating : HistoryTransferPhase

  data class WaitingForWeb(
    val sessionId: String,
    val sasDisplay: String,
    val deviceName: String,
    val statusLabel: String,
    val expiresAt: String?,
  ) : HistoryTransferPhase

  data object Consuming : HistoryTransferPhase

  data class PayloadReady(
    val sessionId: String,
    val sasDisplay: String,
    val deviceName: String,
  ) : HistoryTransferPhase

  data object Importing : HistoryTransferPhase

  data object Success : HistoryTransferPhase

  data object Expired : HistoryTransferPhase

  data class Error(
    val message: String,
    val canRetryCreate: Boolean,
  ) : HistoryTransferPhase
}
