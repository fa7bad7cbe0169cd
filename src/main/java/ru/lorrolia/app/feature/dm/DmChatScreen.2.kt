package ru.lorrolia.app.feature.dm

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ru.lorrolia.app.feature.messages.ForwardEnvelope
import ru.lorrolia.app.feature.messages.ForwardTarget

internal fun emptyAction() = Unit

internal fun onMessageClick(it: DmMessageUiModel) = Unit

internal fun onMessageLongClick(it: DmMessageUiModel) = Unit

internal fun onMessageSwipe(it: DmMessageUiModel) = Unit

internal fun onMessageEdit(model: DmMessageUiModel, text: String) = Unit

internal fun onMessageSelect(it: DmMessageUiModel) = Unit

internal fun onDismissMenu() = Unit

internal fun onForwardTo(model: DmMessageUiModel, target: ForwardTarget) = Unit

internal fun onSearchQueryChange(it: String) = Unit

internal fun onInputChange(it: String) = Unit

internal fun onImageViewerChange(it: DmImageViewerState) = Unit

internal fun onCloseImageViewer() = Unit

internal fun onOpenAttachments() = Unit

internal fun onCloseAttachments() = Unit

internal fun onOpenEmojiPicker() = Unit

internal fun onCloseEmojiPicker() = Unit

internal fun onOpenSticker() = Unit

internal fun onGifQueryChange(it: String) = Unit

internal fun onStickerQueryChange(it: String) = Unit

internal fun onStickerPickerDismiss() = Unit

internal fun onReplyCancel() = Unit

internal fun onEditCancel() = Unit

internal fun onPollCancel() = Unit

internal fun onAttachmentKindSelect(it: DmAttachmentKind) = Unit

internal fun onAttachmentsPicked(
    kind: DmAttachmentKind,
    list: List<*>,
) = Unit

internal fun onLinkChange(it: String) = Unit

internal fun onCaptionChange(it: String) = Unit

internal fun onPinnedToggle(value: Boolean) = Unit

internal fun onClearHistory() = Unit

internal fun onBlockUser() = Unit

internal fun onMuteToggle(value: Boolean) = Unit

internal fun onReportUser() = Unit

internal fun onDeleteChat() = Unit

internal fun onArchiveToggle(value: Boolean) = Unit

internal fun onScrollToBottom() = Unit

internal fun onScrollToTop() = Unit

internal fun onRetrySend() = Unit

internal fun onCallStart() = Unit

internal fun onVideoCallStart() = Unit

internal fun onMenuDismiss() = Unit

internal fun onSliderChange(f: Float) = Unit

internal fun onTimestampSelect(
    label: String,
    l: Long?,
) = Unit

internal fun onProgressChange(
    label: String,
    f: Float,
) = Unit

/**
 * Null means no message is pending. The same holds for the forward and delete readers below.
 */
internal fun readPendingMessage(state: MutableState<DmMessageUiModel?>): DmMessageUiModel? =
    state.value

internal fun readForwardMessage(state: MutableState<DmMessageUiModel?>): DmMessageUiModel? =
    state.value

internal fun readDeleteMessage(state: MutableState<DmMessageUiModel?>): DmMessageUiModel? =
    state.value

internal fun submitEdit(
    function: (DmMessageUiModel, String) -> Unit,
    model: DmMessageUiModel,
    it: String,
) = function(model, it)

/**
 * Clearing is done by writing null, which readPendingMessage then returns.
 */
internal fun clearPendingMessage(state: MutableState<DmMessageUiModel?>) = setPendingMessage(state, null)

internal fun invokeModelAction(
    function: (DmMessageUiModel) -> Unit,
    model: DmMessageUiModel,
) = function(model)

/**
 * The clipboard gets the text from ForwardEnvelope.plainPreview, not the raw message text.
 */
internal fun copyPlainPreview(
    manager: ClipboardManager,
    text: String,
) = manager.setText(AnnotatedString(ForwardEnvelope.plainPreview(text)))

internal fun invokeForwardAction(
    function: (DmMessageUiModel) -> Unit,
    model: DmMessageUiModel,
) = function(model)

internal fun pickForward(
    model: DmMessageUiModel,
    state: MutableState<DmMessageUiModel?>,
) = setForwardMessage(state, model)

internal fun invokeDeleteAction(
    function: (DmMessageUiModel) -> Unit,
    model: DmMessageUiModel,
) = function(model)

internal fun pickDelete(
    model: DmMessageUiModel,
    state: MutableState<DmMessageUiModel?>,
) = setDeleteMessage(state, model)

internal fun dismissDelete(state: MutableState<DmMessageUiModel?>) = setDeleteMessage(state, null)

@Composable
private fun ActionTextButton(
    onAction: (DmMessageUiModel) -> Unit,
    model: DmMessageUiModel,
    state: MutableState<DmMessageUiModel?>,
) {
    // The click lambda is rebuilt only when onAction or model changes, so recompositions with the
    // same message reuse one instance.
    val onClick: () -> Unit = remember(onAction, model) { { runAndClearDelete(onAction, model, state) } }
    TextButton(
        onClick = onClick,
        content = { androidx.compose.material3.Text(text = "Delete") },
    )
}

/**
 * Runs the delete action first, then clears the delete selection, so the action still receives the
 * model the dialog was showing.
 */
internal fun runAndClearDelete(
    onAction: (DmMessageUiModel) -> Unit,
    model: DmMessageUiModel,
    state: MutableState<DmMessageUiModel?>,
) {
    onAction(model)
    setDeleteMessage(state, null)
}

@Composable
private fun DismissTextButton(state: MutableState<DmMessageUiModel?>) {
    // Keyed on nothing, so this lambda is created once and keeps the state passed on first
    // composition.
    val onClick: () -> Unit = remember { { dismissDeleteButton(state) } }
    TextButton(
        onClick = onClick,
        content = { androidx.compose.material3.Text(text = "Cancel") },
    )
}

internal fun dismissDeleteButton(state: MutableState<DmMessageUiModel?>) {
    dismissDelete(state)
}

/**
 * Forwards first, then clears the forward selection. A throwing forward callback leaves the
 * selection set.
 */
internal fun forwardTo(
    function: (DmMessageUiModel, ForwardTarget) -> Unit,
    model: DmMessageUiModel,
    state: MutableState<DmMessageUiModel?>,
    target: ForwardTarget,
) {
    function(model, target)
    clearForward(state)
}

internal fun clearForward(state: MutableState<DmMessageUiModel?>) = setForwardMessage(state, null)

// Reports foreground state: true on resume, false on pause.
private fun DisposableEffectScope.lifecycleEffect(
    owner: LifecycleOwner,
    function: (Boolean) -> Unit,
): DisposableEffectResult {
    // Every lifecycle event goes to dispatchLifecycle, which reports only resume and pause.
    val observer: LifecycleEventObserver =
        androidx.lifecycle.LifecycleEventObserver { given0, given1 ->
            dispatchLifecycle(function, given0, given1)
        }
    owner.lifecycle.addObserver(observer)
    // The observer is removed before false is reported, so no later ON_RESUME can report true
    // after disposal. Leaving composition counts as going to the background even if ON_PAUSE never
    // fired.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        function(false)
    }
}

internal fun dispatchLifecycle(
    function: (Boolean) -> Unit,
    owner: LifecycleOwner,
    event: Lifecycle.Event,
) {
    // ON_CREATE, ON_START, ON_STOP, ON_DESTROY and ON_ANY are ignored, so the callback sees only
    // foreground changes.
    when (event) {
        Lifecycle.Event.ON_RESUME -> function(true)
        Lifecycle.Event.ON_PAUSE -> function(false)
        else -> {}
    }
}
