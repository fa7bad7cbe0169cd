package ru.lorrolia.app.data.uploads

/**
 * A successful upload: uploadId and storageKey are always non-blank; the rest is what the server
 * reported.
 */
data class UploadSuccess(
    val uploadId: String,
    val storageKey: String,
    val mimeType: String?,
    val fileName: String?,
    val size: Long?,
    val kind: String?,
    val mediaKind: String?,
)
