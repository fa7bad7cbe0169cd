package ru.lorrolia.app.feature.dm

/** Этап подготовки выбранного вложения. */
enum class DmAttachmentPrepState {
    /**
     * Declaration order fixes the ordinals, so reordering changes compareTo results.
     */
    Selected,
    Preparing,
    Encrypting,
    Uploading,
    Uploaded,
    Failed,
}
