/*
 * Emits the given GroupChatReadReceiptEvent on _groupReadReceipts as is, suspending until emit
 * returns.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitGroupReadReceipt(event: GroupChatReadReceiptEvent) {
    _groupReadReceipts.emit(event)
}
