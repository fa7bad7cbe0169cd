/*
 * Converts attachment kinds to lowercase wire strings and back; reading ignores case and treats
 * any unrecognised string as Document, so every kind round-trips.
 */
@file:JvmName("DmAttachmentUiModelKt")

package ru.lorrolia.app.feature.dm

// ── Helpers ───────────────────────────────────────────────────────────────────

fun DmAttachmentKind.toWire(): String = when (this) {
    DmAttachmentKind.Photo -> "photo"
    DmAttachmentKind.Video -> "video"
    DmAttachmentKind.Document -> "document"
    DmAttachmentKind.Music -> "music"
}

/**
 * "PHOTO" gives Photo; "pdf" gives Document.
 */
fun wireKindToUi(kind: String): DmAttachmentKind = when (kind.lowercase()) {
    "photo" -> DmAttachmentKind.Photo
    "video" -> DmAttachmentKind.Video
    "music" -> DmAttachmentKind.Music
    else -> DmAttachmentKind.Document
}
