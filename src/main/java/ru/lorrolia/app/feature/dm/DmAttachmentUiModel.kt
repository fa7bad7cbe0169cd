/*
 * Carries one attachment's URI, type, size and preparation state for display; toString reports
 * only the name's length.
 */
package ru.lorrolia.app.feature.dm

import android.net.Uri

/**
 * Represents a one attachment ready for UI display.
 * displayName is never logged.
 */
data class DmAttachmentUiModel(
    val localId: String,
    val uri: Uri,
    val displayName: String,
    val mime: String,
    val kind: DmAttachmentKind,
    val sizeBytes: Long?,
    val state: DmAttachmentPrepState = DmAttachmentPrepState.Selected,
    val progress: Float? = null,
    val statusLabel: String? = null,
) {
    override fun toString(): String {
        // Printing the model shows how long the name is, not the name itself.
        val nameLen = displayName.length
        return "DmAttachmentUiModel(localId=$localId, kind=$kind, state=$state, nameLen=$nameLen)"
    }
}
