package ru.lorrolia.app.feature.groupchat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ru.lorrolia.app.feature.dm.DmImageViewerState
import ru.lorrolia.app.feature.messages.ForwardEnvelope
import ru.lorrolia.app.feature.messages.ForwardTarget

fun onMessageTap(message: GroupChatMessageUiModel) {
}

fun onMessageTextChange(message: GroupChatMessageUiModel, text: String) {
}

fun onMessageLongPress(message: GroupChatMessageUiModel) {
}

fun onPrimaryAction() {
}

fun onForwardTargetPick(message: GroupChatMessageUiModel, target: ForwardTarget) {
}

fun onSearchQueryChange(query: String) {
}

fun onSearchSubmit() {
}

fun onSearchClose() {
}

fun onAttachmentKindPick(value: String) {
}

fun onAttachmentsPicked(value: String) {
}

fun onCaptionChange() {
}

fun onMessageSelect() {
}

fun onMessageReply() {
}

fun onMessageForward() {
}

fun onImageViewerChange(kind: GroupAttachmentKind) {
}

fun onImageViewerDismiss(kind: GroupAttachmentKind, list: List<*>) {
}

fun onImageViewerNext(value: String) {
}

fun onImageViewerPrevious(message: GroupChatMessageUiModel) {
}

fun onImageViewerShare(message: GroupChatMessageUiModel) {
}

fun onImageViewerSave(message: GroupChatMessageUiModel) {
}

fun onMenuToggle(viewerState: DmImageViewerState) {
}

fun onMenuDismiss() {
}

fun onMentionPick() {
}

fun onMentionDismiss() {
}

fun onEmojiPick() {
}

fun onEmojiDismiss() {
}

fun onScrollToBottom(value: Boolean) {
}

fun onScrollToTop(value: Boolean) {
}

fun onScrollChange() {
}

fun onLoadMore() {
}

fun onRefresh(value: Boolean) {
}

fun onSheetToggle() {
}

fun onSheetDismiss() {
}

fun onSheetConfirm() {
}

fun onSheetCancel() {
}

fun onVoiceStart() {
}

fun onVoiceStop() {
}

fun onVoiceChange(value: Float) {
}

fun onPollSubmit(text: String?, value: Long?) {
}

fun onPollOptionChange(text: String?, value: Float) {
}

/**
 * These three readers differ only in which state the caller passes; each returns null when nothing
 * is targeted.
 */
private fun currentReplyTarget(state: MutableState<GroupChatMessageUiModel?>): GroupChatMessageUiModel? {
    return state.value
}

private fun currentEditTarget(state: MutableState<GroupChatMessageUiModel?>): GroupChatMessageUiModel? {
    return state.value
}

private fun currentMenuTarget(state: MutableState<GroupChatMessageUiModel?>): GroupChatMessageUiModel? {
    return state.value
}

fun onReplyButtonClickAll(
    onClick: (GroupChatMessageUiModel, String) -> Unit,
    model: GroupChatMessageUiModel,
    text: String,
) {
    onClick(model, text)
}

fun onMenuClearAll(state: MutableState<GroupChatMessageUiModel?>) {
    setReplyTarget(state, null)
}

fun onMessageActionReply(onClick: (GroupChatMessageUiModel) -> Unit, model: GroupChatMessageUiModel) {
    onClick(model)
}

fun onForwardPreviewCopy(clipboard: ClipboardManager, text: String) {
    // The clipboard receives the ForwardEnvelope.plainPreview form of text, not the raw text.
    clipboard.setText(AnnotatedString(ForwardEnvelope.plainPreview(text)))
}

fun onMessageActionModel(onClick: (GroupChatMessageUiModel) -> Unit, model: GroupChatMessageUiModel) {
    onClick(model)
}

fun onMessageActionEdit(model: GroupChatMessageUiModel, state: MutableState<GroupChatMessageUiModel?>) {
    setEditTarget(state, model)
}

fun onMessageActionDelete(onDeleteMessage: (GroupChatMessageUiModel) -> Unit, model: GroupChatMessageUiModel) {
    onDeleteMessage(model)
}

fun onMessageActionSenderTap(onMessageSenderTap: (String) -> Unit, model: GroupChatMessageUiModel) {
    // Only the sender id goes to the callback, not the whole message.
    onMessageSenderTap(model.senderId)
}

fun onMessageActionMenuClose(model: GroupChatMessageUiModel, state: MutableState<GroupChatMessageUiModel?>) {
    setMenuTarget(state, model)
}

fun onMenuClearReply(state: MutableState<GroupChatMessageUiModel?>) {
    setMenuTarget(state, null)
}

@Composable
fun replyMenuButton(
    onClick: (GroupChatMessageUiModel) -> Unit,
    model: GroupChatMessageUiModel,
    state: MutableState<GroupChatMessageUiModel?>,
) {
    TextButton(
        onClick = {
            onMenuClearFromButton(onClick, model, state)
        },
    ) {
        Text("Reply")
    }
}

fun onMenuClearFromButton(
    onClick: (GroupChatMessageUiModel) -> Unit,
    model: GroupChatMessageUiModel,
    state: MutableState<GroupChatMessageUiModel?>,
) {
    // The callback gets the captured model, not the state's value, and runs before the menu target
    // is cleared.
    onClick(model)
    setMenuTarget(state, null)
}

@Composable
fun dismissMenuButton(state: MutableState<GroupChatMessageUiModel?>) {
    TextButton(
        onClick = {
            onMenuDismissFromButton(state)
        },
    ) {
        Text("Dismiss")
    }
}

fun onMenuDismissFromButton(state: MutableState<GroupChatMessageUiModel?>) {
    setMenuTarget(state, null)
}

fun onForwardTargetConfirm(
    onClick: (GroupChatMessageUiModel, ForwardTarget) -> Unit,
    model: GroupChatMessageUiModel,
    state: MutableState<GroupChatMessageUiModel?>,
    target: ForwardTarget,
) {
    // The pick is delivered before the edit target is cleared, so the callback runs while that
    // slot still holds its value.
    onClick(model, target)
    setEditTarget(state, null)
}

fun onForwardTargetDismiss(state: MutableState<GroupChatMessageUiModel?>) {
    setEditTarget(state, null)
}

// Reports resume/pause of the lifecycle owner as a visibility change.
private fun DisposableEffectScope.onLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    onAppVisibleChange: (Boolean) -> Unit,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> onAppVisibleChange(true)
            Lifecycle.Event.ON_PAUSE -> onAppVisibleChange(false)
            else -> Unit
        }
    }
    // A lifecycle replays missed events to a new observer, so if the owner is already resumed,
    // ON_RESUME arrives at once and true is reported on registration.
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Reports hidden on disposal so the consumer is never left thinking the screen is visible
        // after this effect leaves composition. The observer is removed first, so no later
        // lifecycle event can override this final false.
        onAppVisibleChange(false)
    }
}
