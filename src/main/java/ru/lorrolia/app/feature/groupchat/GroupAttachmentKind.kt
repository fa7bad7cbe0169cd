/*
 * Enumerates four attachment categories: photo, video, document and music.
 */
package ru.lorrolia.app.feature.groupchat

enum class GroupAttachmentKind {
    Photo,
    Video,
    Document,
    Music,
}
