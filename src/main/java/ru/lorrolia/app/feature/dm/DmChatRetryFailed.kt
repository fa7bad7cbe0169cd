/*
 * Tap action that resends a message only when its delivery failed, using its local temp id; a
 * message without that id is skipped.
 */
package ru.lorrolia.app.feature.dm

internal class DmChatRetryFailed(
    private val item: DmChatListItem,
    private val onRetryFailedMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val message = (item as DmChatListItem.Message).message
        if (message.deliveryState == DmDeliveryState.Failed) {
            message.localTempId?.let(onRetryFailedMessage)
        }
    }
}
