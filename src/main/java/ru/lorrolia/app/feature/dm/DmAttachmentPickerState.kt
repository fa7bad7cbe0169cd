package ru.lorrolia.app.feature.dm

import java.util.UUID

/** Лимит пикера вложений и локальные id для выбранных вложений. */
internal object DmAttachmentPickerState {
    const val MAX: Int = 10

    /**
     * This prefix marks ids created on the device.
     */
    const val LOCAL_ID_PREFIX: String = "localmedia:"

    /**
     * The result is the prefix plus a 36-character random UUID string.
     */
    fun newLocalId(): String = LOCAL_ID_PREFIX + UUID.randomUUID()
}
