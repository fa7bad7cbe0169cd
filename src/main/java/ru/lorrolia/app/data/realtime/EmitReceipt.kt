/*
 * Forwards a chat receipt event unchanged onto the client's _receipts stream.
 */
package ru.lorrolia.app.data.realtime

suspend fun emitReceipt(client: LorroliaRealtimeClient, receipt: ChatReceiptEvent) {
    client._receipts.emit(receipt)
}
