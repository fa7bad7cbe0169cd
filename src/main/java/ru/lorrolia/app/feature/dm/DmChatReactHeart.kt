/*
 * Double-tap action that toggles one fixed emoji reaction on the row's message through
 * onToggleReaction.
 */
package ru.lorrolia.app.feature.dm

internal class DmChatReactHeart(
    private val onToggleReaction: (DmMessageUiModel, String) -> Unit,
    private val item: DmChatListItem,
) : () -> Unit {
    override fun invoke() {
        onToggleReaction((item as DmChatListItem.Message).message, "❤\uFE0F")
    }
}
