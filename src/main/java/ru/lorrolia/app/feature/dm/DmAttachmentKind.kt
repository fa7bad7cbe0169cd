package ru.lorrolia.app.feature.dm

/** Тип вложения в личном сообщении. */
enum class DmAttachmentKind {
    /**
     * A when expression over this enum must cover all four kinds.
     */
    Photo,
    Video,
    Document,
    Music,
}
