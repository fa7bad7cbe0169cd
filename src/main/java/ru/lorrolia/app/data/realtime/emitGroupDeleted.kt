/*
 * Emits an already built GroupChatDeletedEvent on _groupDeleted unchanged, with no wrapping or
 * filtering.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitGroupDeleted(event: GroupChatDeletedEvent) {
    _groupDeleted.emit(event)
}
