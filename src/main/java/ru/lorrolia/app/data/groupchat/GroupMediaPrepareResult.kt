/*
 * Sealed result of a media prepare step: success with upload IDs and an optional layout, an
 * unauthorized case, or a failure carrying a message.
 */
package ru.lorrolia.app.data.groupchat

/** Результат prepare: несколько вложений → несколько upload_id. */
sealed interface GroupMediaPrepareResult {
    data class Ok(
        val uploadIds: List<String>,
        val mediaLayout: String?,
    ) : GroupMediaPrepareResult

    data object Unauthorized : GroupMediaPrepareResult

    data class Failed(
        val message: String,
    ) : GroupMediaPrepareResult
}
