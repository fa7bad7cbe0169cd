/*
 * Screen state pairing the current transfer phase with a busy flag and an optional network hint.
 */
package ru.lorrolia.app.feature.e2ee

data class HistoryTransferUiState(
  val phase: HistoryTransferPhase = HistoryTransferPhase.Idle,
  val busy: Boolean = false,
  val networkHint: String? = null,
)
