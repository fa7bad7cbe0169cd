/*
 * Receipt of one ReceiptType covering several message ids, with atIso optional.
 */
package ru.lorrolia.app.data.realtime

data class ChatReceiptEvent(
    val type: ReceiptType,
    val messageIds: List<String>,
    val atIso: String?,
) {
    enum class ReceiptType { Delivered, Read, Unknown }
}
