/*
 * Renders the direct-message composer: an optional reply or edit banner, the attachment tray,
 * status hints, and a bottom row holding the attachment button, the text field and either a send
 * button or a mic that records while held. All state lives in the caller: the bar reads text,
 * attachments, reply, menu and voice phase from parameters and reports changes through callbacks.
 * When the voice phase is Preview, the whole bar is replaced by the preview player. The mic host
 * is drawn over the right end of the row inside a Box, and its pointer handler reads its callbacks
 * through rememberUpdatedState, so a gesture that began before a recomposition still calls the
 * newest lambdas.
 */
package ru.lorrolia.app.feature.dm.components

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil3.ImageLoader
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.text.MessagePreview
import ru.lorrolia.app.feature.dm.DmAttachmentKind
import ru.lorrolia.app.feature.dm.DmAttachmentUiModel
import ru.lorrolia.app.feature.dm.DmComposerRightAction
import ru.lorrolia.app.feature.dm.DmReplyUi
import ru.lorrolia.app.feature.dm.DmVoiceComposerPhase
import ru.lorrolia.app.feature.dm.resolveComposerRightAction

/**
 * Composer: attachment menu, tray, reply, text, send or voice hold mic.
 */
@Composable
@Suppress("LongMethod")
fun DmComposerBar(
    text: String,
    replyPreview: DmReplyUi?,
    attachments: List<DmAttachmentUiModel>,
    attachmentMenuOpen: Boolean,
    sendEnabled: Boolean,
    busyHint: String?,
    imageLoader: ImageLoader,
    voicePhase: DmVoiceComposerPhase = DmVoiceComposerPhase.Idle,
    voicePreviewPlaying: Boolean = false,
    voicePreviewProgress: Float = 0f,
    attachmentMenuEnabled: Boolean = true,
    onTextChange: (String) -> Unit,
    onOpenStickers: (() -> Unit)? = null,
    onSend: () -> Unit,
    onClearReply: () -> Unit,
    onToggleAttachmentMenu: () -> Unit,
    onDismissAttachmentMenu: () -> Unit,
    onPickKind: (DmAttachmentKind) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onUrisPicked: (DmAttachmentKind, List<Uri>) -> Unit,
    onVoicePermissionResult: (Boolean) -> Unit = {},
    onVoiceRecordStart: () -> Unit = {},
    onVoiceRecordLock: () -> Unit = {},
    onVoiceCancelHint: (Boolean) -> Unit = {},
    onVoiceRecordRelease: () -> Unit = {},
    onVoiceRecordCancel: () -> Unit = {},
    onVoiceLockedStop: () -> Unit = {},
    onVoicePreviewPlayPause: () -> Unit = {},
    onVoicePreviewDelete: () -> Unit = {},
    onVoicePreviewSend: () -> Unit = {},
    onVoicePreviewSeek: (Float) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Launched from the mic host's requestPermission lambda; the grant result goes straight to the
    // caller through onVoicePermissionResult, and nothing else here reacts to it.
    val permLauncher = rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted -> onVoicePermissionResult(granted) }

    // Each attachment kind has its own launcher so the result callback knows which
    // DmAttachmentKind to tag. The photo and video pickers cap one pick at 10 items. An empty
    // result, as when the user backs out, is dropped, so onUrisPicked never receives an empty
    // list.
    val imageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10),
    ) { uris -> if (uris.isNotEmpty()) onUrisPicked(DmAttachmentKind.Photo, uris) }

    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10),
    ) { uris -> if (uris.isNotEmpty()) onUrisPicked(DmAttachmentKind.Video, uris) }

    // Documents and music both use the system document picker. The MIME filter for each is
    // supplied when it is launched from the attachment menu below.
    val documentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> if (uris.isNotEmpty()) onUrisPicked(DmAttachmentKind.Document, uris) }

    val musicLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> if (uris.isNotEmpty()) onUrisPicked(DmAttachmentKind.Music, uris) }

    // The thresholds are converted from dp to pixels so gesture distances scale with screen
    // density; at density 2.75, for example, 88 dp becomes 242 px for cancel and 72 dp becomes 198
    // px for lock.
    val cancelThresholdPx = with(density) { 88.dp.toPx() }
    val lockThresholdPx = with(density) { 72.dp.toPx() }

    // Back closes the attachment menu only while it is open; otherwise the press falls through to
    // whatever handler sits beneath.
    BackHandler(enabled = attachmentMenuOpen) { onDismissAttachmentMenu() }

    // Preview replaces the entire composer, including the reply banner and tray, and the early
    // return keeps the rest of the body from composing on this pass.
    if (voicePhase is DmVoiceComposerPhase.Preview) {
        DmVoicePreview(
            phase = voicePhase,
            playing = voicePreviewPlaying,
            onPlayPause = onVoicePreviewPlayPause,
            onDelete = onVoicePreviewDelete,
            onSend = onVoicePreviewSend,
            onSeekFraction = onVoicePreviewSeek,
            modifier = modifier,
            progressFraction = voicePreviewProgress,
        )
        return
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(LorroliaColors.SurfaceElevated.copy(alpha = 0.92f))
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .testTag("dm_composer"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The banner also serves edit mode: when the sender name equals the literal edit label,
        // only that label is shown instead of the reply prefix plus the name, so the caller
        // signals editing through senderName.
        if (replyPreview != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(LorroliaColors.Glass, RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        text = if (replyPreview.senderName == "Редактирование") {
                            "Редактирование"
                        } else {
                            "Ответ · ${replyPreview.senderName}"
                        },
                        color = LorroliaColors.PrimaryBright,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The preview text is passed through MessagePreview.plain and capped at two
                    // lines so a long quoted message cannot push the input row down.
                    Text(
                        text = MessagePreview.plain(replyPreview.previewText),
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                    )
                }
                // This only reports the tap; the banner disappears once the caller sets
                // replyPreview to null.
                IconButton(onClick = onClearReply, modifier = Modifier.testTag("dm_composer_clear_reply")) {
                    Text("×", color = LorroliaColors.TextSecondary)
                }
            }
        }

        DmAttachmentTray(
            attachments = attachments,
            imageLoader = imageLoader,
            onRemove = onRemoveAttachment,
        )

        // The hint is hidden when it is null, empty or whitespace only.
        if (!busyHint.isNullOrBlank()) {
            Text(
                text = busyHint,
                color = LorroliaColors.TextSecondary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.testTag("dm_composer_busy_hint"),
            )
        }
        // Only the Error phase carries a message; any other phase yields null, so no error line is
        // shown.
        val voiceError = (voicePhase as? DmVoiceComposerPhase.Error)?.message
        if (!voiceError.isNullOrBlank()) {
            Text(
                text = voiceError,
                color = LorroliaColors.TextSecondary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.testTag("dm_voice_error"),
            )
        }

        // recording is non-null only in the Recording phase. resolveComposerRightAction decides
        // between Send and Mic from whether the text is blank, whether attachments are empty, and
        // the voice phase.
        val recording = voicePhase as? DmVoiceComposerPhase.Recording
        val rightAction = resolveComposerRightAction(
            textBlank = text.isBlank(),
            attachmentsEmpty = attachments.isEmpty(),
            voicePhase = voicePhase,
        )
        // While recording, both showIcon and showSend are false and only the host stays. For
        // example, with text "hi", no recording and a Send action, showSend is true and
        // showVoiceHost is false, so the plain send button is drawn and no gesture host exists.
        val showVoiceHost = recording != null || rightAction == DmComposerRightAction.Mic
        val showIcon = rightAction == DmComposerRightAction.Mic && recording == null
        val showSend = rightAction == DmComposerRightAction.Send && recording == null

        // The Box lets the gesture host sit on top of the row's right end; the 48 dp Spacer below
        // reserves that space so the text field does not run under the mic.
        Box(modifier = Modifier.fillMaxWidth()) {
            // During a recording the recorder bar replaces the whole input row, including the
            // attachment button and text field.
            if (recording != null) {
                DmVoiceRecorderBar(
                    phase = recording,
                    onCancel = onVoiceRecordCancel,
                    onStopLocked = onVoiceLockedStop,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                Box {
                    // The plus icon turns 45 degrees while the menu is open, animated between the
                    // two angles.
                    val plusRotation by animateFloatAsState(
                        targetValue = if (attachmentMenuOpen) 45f else 0f,
                        label = "attach_plus_rotate",
                    )
                    // The click lambda checks attachmentMenuEnabled as well as the button's
                    // enabled flag, so a disabled menu cannot be toggled through either path.
                    IconButton(
                        onClick = { if (attachmentMenuEnabled) onToggleAttachmentMenu() },
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(LorroliaColors.Glass)
                            .testTag("dm_composer_attach"),
                        enabled = attachmentMenuEnabled,
                    ) {
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = "Вложение",
                            modifier = Modifier.rotate(plusRotation),
                            tint = if (attachmentMenuEnabled) {
                                LorroliaColors.TextPrimary
                            } else {
                                LorroliaColors.TextDisabled
                            },
                        )
                    }
                    // When attachments are disabled the menu is not composed at all, so it cannot
                    // remain open.
                    if (attachmentMenuEnabled) {
                        DmAttachmentMenu(
                            expanded = attachmentMenuOpen,
                            onDismiss = onDismissAttachmentMenu,
                            onSelect = { kind ->
                                onPickKind(kind)
                                when (kind) {
                                    // onPickKind is called first, then the picker for that kind is
                                    // launched. Photo and video restrict the visual media picker
                                    // to images only or videos only.
                                    DmAttachmentKind.Photo -> imageLauncher.launch(
                                        PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                                        ),
                                    )
                                    DmAttachmentKind.Video -> videoLauncher.launch(
                                        PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.VideoOnly,
                                        ),
                                    )
                                    // Documents accept any MIME type, while music accepts only
                                    // audio types.
                                    DmAttachmentKind.Document -> documentLauncher.launch(arrayOf("*/*"))
                                    DmAttachmentKind.Music -> musicLauncher.launch(arrayOf("audio/*"))
                                }
                            },
                        )
                    }
                }

                BasicTextField(
                    value = text,
                    onValueChange = { value -> onTextChange(value.take(2_000)) },
                    modifier = Modifier
                        .weight(1f)
                        .background(LorroliaColors.Glass, RoundedCornerShape(18.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                        .testTag("dm_composer_input"),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = LorroliaColors.TextPrimary),
                    cursorBrush = SolidColor(LorroliaColors.PrimaryBright),
                    maxLines = 6,
                    singleLine = false,
                    decorationBox = { inner ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(modifier = Modifier.weight(1f)) {
                                // The placeholder appears only when the text is exactly empty; a
                                // single space hides it. It is drawn in the same Box as the inner
                                // field, so the cursor overlays it.
                                if (text.isEmpty()) {
                                    Text(
                                        text = "Сообщение",
                                        color = LorroliaColors.TextDisabled,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                }
                                inner()
                            }
                            // The sticker button exists only when the caller supplies
                            // onOpenStickers.
                            if (onOpenStickers != null) {
                                Icon(
                                    imageVector = Icons.Outlined.EmojiEmotions,
                                    contentDescription = "Стикеры и GIF",
                                    modifier = Modifier
                                        .padding(start = 6.dp)
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .clickable(onClick = onOpenStickers)
                                        .testTag("composer_stickers"),
                                    tint = LorroliaColors.TextSecondary,
                                )
                            }
                        }
                    },
                )

                // The send button can be visible yet greyed out, because its enabled state comes
                // from sendEnabled and not from showSend.
                if (showSend) {
                    IconButton(
                        onClick = onSend,
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("dm_composer_send"),
                        enabled = sendEnabled,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            contentDescription = "Отправить",
                            tint = if (sendEnabled) LorroliaColors.PrimaryBright else LorroliaColors.TextDisabled,
                        )
                    }
                } else if (showVoiceHost) {
                    // This keeps the row's width stable while the mic host covers this slot from
                    // the outer Box.
                    Spacer(Modifier.size(48.dp))
                }
            }
            }

            // The host is composed when the idle mic icon shows, or during an unlocked hold
            // recording with the icon hidden. Because it stays at the same place in the tree and
            // pointerInput is keyed on Unit, switching from icon to hold recording does not
            // restart the gesture coroutine, so the finger that started recording keeps being
            // tracked. Once the recording is locked the host is removed, and the recorder bar
            // handles stopping.
            val isHoldRecording = recording != null && !recording.locked
            if (showVoiceHost && (showIcon || isHoldRecording)) {
                VoiceHoldGestureHost(
                    showMicIcon = showIcon,
                    cancelThresholdPx = cancelThresholdPx,
                    lockThresholdPx = lockThresholdPx,
                    permissionGranted = {
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                    },
                    requestPermission = { permLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                    onStart = onVoiceRecordStart,
                    onLock = onVoiceRecordLock,
                    onCancelHint = onVoiceCancelHint,
                    onRelease = onVoiceRecordRelease,
                    onCancel = onVoiceRecordCancel,
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            }
        }
    }
}

/** Owns the voice-hold pointer gesture lifetime for the mic host. */
@Composable
@Suppress("LongParameterList", "LongMethod")
private fun VoiceHoldGestureHost(
    showMicIcon: Boolean,
    cancelThresholdPx: Float,
    lockThresholdPx: Float,
    permissionGranted: () -> Boolean,
    requestPermission: () -> Unit,
    onStart: () -> Unit,
    onLock: () -> Unit,
    onCancelHint: (Boolean) -> Unit,
    onRelease: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pointerInput block below is keyed on Unit and never restarts on recomposition. Wrapping
    // each callback in rememberUpdatedState lets the running gesture read the State holders and
    // always reach the latest lambdas instead of the ones captured at first composition.
    val checkPermission = rememberUpdatedState(permissionGranted)
    val requestRecording = rememberUpdatedState(requestPermission)
    val startRecording = rememberUpdatedState(onStart)
    val lockRecording = rememberUpdatedState(onLock)
    val updateCancelHint = rememberUpdatedState(onCancelHint)
    val releaseRecording = rememberUpdatedState(onRelease)
    val cancelRecording = rememberUpdatedState(onCancel)

    // The touch target is a 48 dp circle. The glass background is drawn only when the icon is
    // visible, so during a hold recording the host is a transparent target lying over the recorder
    // bar.
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .then(
                if (showMicIcon) {
                    Modifier.background(LorroliaColors.Glass)
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = false) {
                role = Role.Button
                contentDescription = "Записать голосовое сообщение"
            }
            .pointerInput(Unit) {
                // awaitEachGesture runs awaitVoiceHoldGesture once for each pointer sequence, from
                // first press until every pointer is up, then waits for the next one.
                awaitEachGesture {
                    awaitVoiceHoldGesture(
                        latestPermissionGranted = checkPermission,
                        latestRequestPermission = requestRecording,
                        cancelThresholdPx = cancelThresholdPx,
                        lockThresholdPx = lockThresholdPx,
                        latestStart = startRecording,
                        latestCancel = cancelRecording,
                        latestLock = lockRecording,
                        latestCancelHint = updateCancelHint,
                        latestRelease = releaseRecording,
                    )
                }
            }
            .testTag("dm_composer_mic"),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is drawn only when the host is idle; during a hold recording the Box stays as
        // an invisible target so the gesture can continue.
        if (showMicIcon) {
            Icon(
                imageVector = Icons.Filled.Mic,
                contentDescription = null,
                tint = LorroliaColors.PrimaryBright,
            )
        }
    }
}
