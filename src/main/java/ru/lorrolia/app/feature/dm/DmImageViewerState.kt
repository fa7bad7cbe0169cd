/*
 * Holds the message id, image key, image source and an optional display name for one viewed image.
 */
package ru.lorrolia.app.feature.dm

data class DmImageViewerState(
    val messageId: String,
    val imageKey: String,
    val source: DmImageViewerSource,
    val displayName: String? = null,
) {
    /**
     * Only the source's class name, such as Plaintext or E2ee, is printed, and displayName is left
     * out.
     */
    override fun toString(): String =
        "DmImageViewerState(messageId=$messageId, imageKey=$imageKey, source=${source::class.simpleName})"
}
