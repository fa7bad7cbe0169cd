/*
 * Sealed set of outcomes for a group chat metadata request: Ok carries the parsed GroupChatMeta,
 * and each object names one distinct failure kind.
 */
package ru.lorrolia.app.data.groupchat

sealed interface GroupChatMetaResult {
    data class Ok(val meta: GroupChatMeta) : GroupChatMetaResult
    data object InvalidResponse : GroupChatMetaResult
    data object AdvancedUnsupported : GroupChatMetaResult
    data object Unauthorized : GroupChatMetaResult
    data object NotMember : GroupChatMetaResult
    data object Forbidden : GroupChatMetaResult
    data object NotFound : GroupChatMetaResult
    data object NetworkError : GroupChatMetaResult
}
