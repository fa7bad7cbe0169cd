package ru.lorrolia.app.data.dm

/** Display name / MIME / size / kind resolved from a content URI. */
data class DmAttachmentSourceMeta(
    val displayName: String,
    val mime: String,
    val size: Long?,
    val kind: String,
)
