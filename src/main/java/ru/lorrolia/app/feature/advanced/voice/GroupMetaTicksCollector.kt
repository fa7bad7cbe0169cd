/*
 * Watches group chat meta ticks and reloads room info for the current voice session when topics,
 * members or permissions change; ticks from an older session epoch are dropped.
 */
package ru.lorrolia.app.feature.advanced.voice

import ru.lorrolia.app.data.realtime.GroupChatMetaTickKind

internal class GroupMetaTicksCollector(
    private val manager: AdvancedVoiceSessionManager,
    private val epoch: Long,
    private val id: VoiceSessionIdentity,
) {
    suspend fun collect() {
        manager.realtime.groupMetaTicks.collect { event ->
            // Skip events that belong to an earlier session
            if (epoch != manager.sessionEpoch.get()) return@collect
            // Only the normalized chat id is compared, so a tick for any topic in this chat
            // triggers a refresh.
            if (VoiceNegotiation.normalizeId(event.chatId) != id.chatId) return@collect
            if (event.kind == GroupChatMetaTickKind.Topics ||
                event.kind == GroupChatMetaTickKind.Members ||
                event.kind == GroupChatMetaTickKind.Permissions
            ) {
                manager.refreshRoomInfo(id)
            }
        }
    }
}
