/*
 * Holds one realtime update to a group's dialog entry as an immutable value with value equality
 * and copy.
 */
package ru.lorrolia.app.data.realtime

/**
 * The last four fields default to false or null when a caller omits them.
 */
data class GroupDialogsRealtimePatch(
    val groupId: String,
    val previewText: String,
    val timestampIso: String?,
    val sortAtMillis: Long,
    val unreadDelta: Int,
    val fromCurrentUser: Boolean,
    val removed: Boolean = false,
    val titleFallback: String? = null,
    val avatarKeyFallback: String? = null,
    val clearUnread: Boolean = false,
)
