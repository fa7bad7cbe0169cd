/*
 * Holds six optional per-role permission flags, read and written through kotlinx.serialization.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * Every flag defaults to null, so a field missing from the input decodes as null rather than
 * false.
 */
@Serializable
data class GroupChatRolePermissionsDto(
    val sendMessages: Boolean? = null,
    val reactions: Boolean? = null,
    val media: Boolean? = null,
    val links: Boolean? = null,
    val voice: Boolean? = null,
    val manageTopics: Boolean? = null,
)
