/*
 * Serializable dialogs list, and a missing dialogs field becomes empty.
 */
package ru.lorrolia.app.data.dialogs

import kotlinx.serialization.Serializable

@Serializable
data class DialogsResponse(
    val dialogs: List<DmDialogDto> = emptyList(),
)
