/*
 * Draws the message composer of a group chat and turns its taps, picks and holds into calls to the
 * caller, keeping no state of its own beyond remembered launchers and callback holders. The voice
 * phase picks the layout: Preview swaps in a player bar and returns early, Recording and Locked
 * swap the attach button and text field for a timer strip, and any other phase shows the normal
 * field. The right-hand slot is chosen from resolveGroupComposerRightAction's result, or forced to
 * the mic while a hold is recording. Attachment picks flow from the menu to onPickKind, then to
 * the matching launcher, then back through onUrisPicked tagged with their kind.
 */
package ru.lorrolia.app.feature.groupchat.components

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil3.ImageLoader
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.text.MessagePreview
import ru.lorrolia.app.data.voice.formatVoiceDuration
import ru.lorrolia.app.feature.dm.DmAttachmentKind
import ru.lorrolia.app.feature.dm.components.DmAttachmentMenu
import ru.lorrolia.app.feature.groupchat.GroupAttachmentKind
import ru.lorrolia.app.feature.groupchat.GroupAttachmentUi
import ru.lorrolia.app.feature.groupchat.GroupComposerRightAction
import ru.lorrolia.app.feature.groupchat.GroupReplyUi
import ru.lorrolia.app.feature.groupchat.GroupVoiceComposerPhase
import ru.lorrolia.app.feature.groupchat.resolveGroupComposerRightAction

/**
 * Group chat composer: reply strip, attachment tray, text field with the attachment menu, and the
 * send or hold-to-record mic on the right. A voice preview replaces the whole bar.
 */
@Composable
internal fun GroupChatComposerBar(
    text: String,
    reply: GroupReplyUi?,
    attachments: List<GroupAttachmentUi>,
    attachmentMenuOpen: Boolean,
    sendEnabled: Boolean,
    sendBusy: Boolean,
    canAttachMedia: Boolean,
    canSendVoice: Boolean,
    imageLoader: ImageLoader,
    voicePhase: GroupVoiceComposerPhase,
    voicePreviewPlaying: Boolean,
    voicePreviewProgress: Float,
    voiceDurationMs: Long,
    onTextChange: (String) -> Unit,
    onOpenStickers: (() -> Unit)?,
    onSend: () -> Unit,
    onClearReply: () -> Unit,
    onToggleAttachmentMenu: () -> Unit,
    onDismissAttachmentMenu: () -> Unit,
    onPickKind: (GroupAttachmentKind) -> Unit,
    onUrisPicked: (GroupAttachmentKind, List<Uri>) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onVoicePermissionResult: (Boolean) -> Unit,
    onVoiceRecordStart: () -> Unit,
    onVoiceRecordLock: () -> Unit,
    onVoiceCancelHint: (Boolean) -> Unit,
    onVoiceRecordRelease: () -> Unit,
    onVoiceRecordCancel: () -> Unit,
    onVoiceLockedStop: () -> Unit,
    onVoicePreviewPlayPause: () -> Unit,
    onVoicePreviewDelete: () -> Unit,
    onVoicePreviewSend: () -> Unit,
    onVoicePreviewSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured here so the permission check in the mic gesture can call ContextCompat with it
    // later.
    val context = LocalContext.current
    // Needed only to turn the dp thresholds below into pixels for the pointer code.
    val density = LocalDensity.current
    // Launched only from the mic gesture's request lambda; the grant or denial is handed on
    // unchanged through onVoicePermissionResult.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> onVoicePermissionResult(granted) }
    // Each kind has its own launcher that tags its result; an empty list means the picker was
    // dismissed.
    val imageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10),
    ) { uris -> if (uris.isNotEmpty()) onUrisPicked(GroupAttachmentKind.Photo, uris) }
    // Same contract and cap as the photo launcher; the video-only filter is chosen at launch time,
    // and the kind tag keeps the two results apart.
    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10),
    ) { uris -> if (uris.isNotEmpty()) onUrisPicked(GroupAttachmentKind.Video, uris) }
    // OpenMultipleDocuments takes the MIME filter at launch and has no item cap, unlike the visual
    // media launchers capped at 10.
    val documentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> if (uris.isNotEmpty()) onUrisPicked(GroupAttachmentKind.Document, uris) }
    // A separate launcher from documents only so its result is tagged as Music; it is launched
    // with an audio filter.
    val musicLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> if (uris.isNotEmpty()) onUrisPicked(GroupAttachmentKind.Music, uris) }

    // Both thresholds are recomputed on each composition and are keys of the mic's pointerInput,
    // so a density change restarts the gesture loop with new values; at density 2.0, 88 dp is 176
    // px.
    val cancelThresholdPx = with(density) { 88.dp.toPx() }
    // At density 2.0 this is 144 px, handed to the gesture as its lock distance.
    val lockThresholdPx = with(density) { 72.dp.toPx() }

    // Back is caught only while the menu is open, so the first press closes the menu and later
    // presses reach normal navigation.
    BackHandler(enabled = attachmentMenuOpen) { onDismissAttachmentMenu() }

    // The early return means the reply strip, tray, text field and mic are not composed at all
    // during preview; their data stays with the caller and comes back when the phase changes.
    if (voicePhase is GroupVoiceComposerPhase.Preview) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(LorroliaColors.SurfaceElevated.copy(alpha = 0.92f))
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .testTag("gc_voice_preview"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Deletes at once, with no confirmation step.
            TextButton(onClick = onVoicePreviewDelete) {
                Text(text = "Удалить", color = LorroliaColors.TextSecondary)
            }
            // The icon shows the action that the next tap performs: Pause while playing, PlayArrow
            // otherwise.
            IconButton(onClick = onVoicePreviewPlayPause) {
                Icon(
                    imageVector = if (voicePreviewPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    tint = LorroliaColors.TextPrimary,
                )
            }
            // Slider's default range is 0 to 1, so voicePreviewProgress is a fraction and seeks
            // come back as one, for example 0.5 for the middle of the clip.
            Slider(
                value = voicePreviewProgress,
                onValueChange = onVoicePreviewSeek,
                modifier = Modifier.weight(1f),
            )
            // Shows the total length of the clip, not the playback position.
            Text(
                text = formatVoiceDuration(voiceDurationMs),
                color = LorroliaColors.TextSecondary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 6.dp),
            )
            // Blocked only by sendBusy; unlike the text Send button, it ignores sendEnabled.
            IconButton(onClick = onVoicePreviewSend, enabled = !sendBusy) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = LorroliaColors.PrimaryBright)
            }
        }
        return
    }

    // spacedBy puts 6 dp only between children that are actually composed, so hidden reply, tray
    // or error rows leave no gap.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(LorroliaColors.SurfaceElevated.copy(alpha = 0.92f))
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .testTag("gc_composer"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The same strip serves both replying and editing; onClearReply is its only close action.
        if (reply != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(LorroliaColors.Glass, RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // A senderName equal to the edit label marks edit mode and is shown alone; any
                    // other name gets the reply prefix, so a sender X reads "Ответ · X".
                    Text(
                        text = if (reply.senderName == "Редактирование") "Редактирование" else "Ответ · ${reply.senderName}",
                        color = LorroliaColors.PrimaryBright,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Capped at two lines with no ellipsis set, so longer previews are cut off.
                    Text(
                        text = MessagePreview.plain(reply.previewText),
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                    )
                }
                // Also ends edit mode, since editing shares this strip.
                IconButton(onClick = onClearReply, modifier = Modifier.testTag("gc_composer_clear_reply")) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Отменить ответ",
                        tint = LorroliaColors.TextSecondary,
                    )
                }
            }
        }

        // The tray is left out when empty so no blank row or spacing shows.
        if (attachments.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys come from localId, so each attachment's localId must be unique in the list,
                // because LazyRow rejects duplicate keys; the same id is what onRemoveAttachment
                // receives through the item content.
                items(
                    count = attachments.size,
                    key = { index -> attachments[index].localId },
                    contentType = GroupAttachmentContentTypeFunction(GroupAttachmentNullKey, attachments),
                    itemContent = { index -> GroupAttachmentItemContent(attachments, imageLoader, onRemoveAttachment)(this, index) },
                )
            }
        }

        // Only the Error phase carries a message; every other phase gives null here.
        val voiceError = (voicePhase as? GroupVoiceComposerPhase.Error)?.message
        // Null and blank messages both show nothing, so an Error with an empty message adds no
        // row.
        if (!voiceError.isNullOrBlank()) {
            Text(
                text = voiceError,
                color = LorroliaColors.TextSecondary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.testTag("gc_voice_error"),
            )
        }

        // Non-null only while recording, whether held or locked, and being non-null is what
        // switches the row to the timer strip.
        val recordingElapsed = when (voicePhase) {
            is GroupVoiceComposerPhase.Recording -> voicePhase.elapsedMs
            is GroupVoiceComposerPhase.Locked -> voicePhase.elapsedMs
            else -> null
        }
        // canSend is fixed to true here; whether the Send button can be pressed is decided
        // separately by sendEnabled.
        val rightAction = resolveGroupComposerRightAction(
            text = text,
            attachments = attachments,
            voicePhase = voicePhase,
            canSend = true,
            canVoice = canSendVoice,
            sendBusy = sendBusy,
        )
        // While an unlocked hold records, the gesture host must stay composed, or the finger-down
        // gesture driving the recording would be cancelled.
        val holdRecording = voicePhase is GroupVoiceComposerPhase.Recording
        // The mic is also forced on during a held recording even if the resolved action is
        // something else.
        val showMic = rightAction == GroupComposerRightAction.Mic || holdRecording

        // Bottom alignment keeps the side buttons level with the last line as the text field grows
        // up to six lines.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The timer strip takes the place of both the attach button and the text field; the
            // typed text stays with the caller and returns when recording ends.
            if (recordingElapsed != null) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .background(LorroliaColors.Glass, RoundedCornerShape(18.dp))
                        .padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel is offered in both held and locked recording.
                    IconButton(onClick = onVoiceRecordCancel) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "Отменить запись",
                            tint = LorroliaColors.TextSecondary,
                        )
                    }
                    Text(
                        text = formatVoiceDuration(recordingElapsed),
                        color = LorroliaColors.TextPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f),
                    )
                    // Stop appears only when locked, because in a held recording the finger is
                    // still on the mic and releasing it ends the take.
                    if (voicePhase is GroupVoiceComposerPhase.Locked) {
                        IconButton(onClick = onVoiceLockedStop) {
                            Icon(
                                imageVector = Icons.Filled.Stop,
                                contentDescription = "Остановить запись",
                                tint = LorroliaColors.PrimaryBright,
                            )
                        }
                    }
                }
            } else {
                // The Box anchors the dropdown menu to the attach button.
                Box {
                    // The click is guarded by canAttachMedia as well as being disabled, so the
                    // toggle never fires when attaching is not allowed.
                    IconButton(
                        onClick = { if (canAttachMedia) onToggleAttachmentMenu() },
                        enabled = canAttachMedia,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(LorroliaColors.Glass)
                            .testTag("gc_composer_attach"),
                    ) {
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = "Вложение",
                            tint = if (canAttachMedia) LorroliaColors.TextPrimary else LorroliaColors.TextDisabled,
                        )
                    }
                    // When attaching is not allowed the menu is not composed, so a true
                    // attachmentMenuOpen then shows nothing.
                    if (canAttachMedia) {
                        // The shared DM menu is reused; its kinds are mapped one to one onto group
                        // kinds below.
                        DmAttachmentMenu(
                            expanded = attachmentMenuOpen,
                            onDismiss = onDismissAttachmentMenu,
                            onSelect = { dmKind ->
                                val kind = when (dmKind) {
                                    DmAttachmentKind.Photo -> GroupAttachmentKind.Photo
                                    DmAttachmentKind.Video -> GroupAttachmentKind.Video
                                    DmAttachmentKind.Document -> GroupAttachmentKind.Document
                                    DmAttachmentKind.Music -> GroupAttachmentKind.Music
                                }
                                onPickKind(kind)
                                when (kind) {
                                    // onPickKind has already run with the same kind; the picked
                                    // URIs come back later through onUrisPicked, or not at all
                                    // when the list is empty.
                                    GroupAttachmentKind.Photo -> imageLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                    )
                                    GroupAttachmentKind.Video -> videoLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly),
                                    )
                                    // Documents accept any MIME type.
                                    GroupAttachmentKind.Document -> documentLauncher.launch(arrayOf("*/*"))
                                    // Music is limited to audio MIME types.
                                    GroupAttachmentKind.Music -> musicLauncher.launch(arrayOf("audio/*"))
                                }
                            },
                        )
                    }
                }
                // Edits are cut to 2,000 characters before reaching the caller, so pasting 2,500
                // characters keeps the first 2,000.
                BasicTextField(
                    value = text,
                    onValueChange = { value -> onTextChange(value.take(2_000)) },
                    modifier = Modifier
                        .weight(1f)
                        .background(LorroliaColors.Glass, RoundedCornerShape(18.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                        .testTag("gc_composer_input"),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = LorroliaColors.TextPrimary),
                    cursorBrush = SolidColor(LorroliaColors.PrimaryBright),
                    maxLines = 6,
                    decorationBox = { inner ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The placeholder and the real text share this Box, so the hint is
                            // drawn under the field at the same spot.
                            Box(modifier = Modifier.weight(1f)) {
                                // The hint is keyed on the text parameter, so it disappears as
                                // soon as the caller stores the first character.
                                if (text.isEmpty()) {
                                    Text(
                                        text = "Сообщение",
                                        color = LorroliaColors.TextDisabled,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                }
                                // BasicTextField requires its decoration box to call inner exactly
                                // once, or no editable text is shown.
                                inner()
                            }
                            // The sticker button exists only when a handler is given.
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
            }
            // Send shows only when the resolved action is Send and nothing is recording; otherwise
            // the slot falls through to the mic or stays empty.
            if (rightAction == GroupComposerRightAction.Send && recordingElapsed == null) {
                // Pressability comes from sendEnabled alone; sendBusy affects this slot only
                // through the resolved action.
                IconButton(
                    onClick = onSend,
                    enabled = sendEnabled,
                    modifier = Modifier.size(48.dp).testTag("gc_composer_send"),
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = "Отправить",
                        tint = if (sendEnabled) LorroliaColors.PrimaryBright else LorroliaColors.TextDisabled,
                    )
                }
            } else if (showMic) {
                // The pointerInput block restarts only when the thresholds change, so it reads
                // every callback through these holders to get the latest lambdas without
                // restarting and breaking a hold in progress; the permission check is a lambda so
                // it runs at touch time.
                val latestPermissionGranted = rememberUpdatedState({
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                })
                // A denied permission flows back through permLauncher to onVoicePermissionResult,
                // not through the gesture.
                val latestRequestPermission = rememberUpdatedState({ permLauncher.launch(Manifest.permission.RECORD_AUDIO) })
                val latestStart = rememberUpdatedState(onVoiceRecordStart)
                val latestCancel = rememberUpdatedState(onVoiceRecordCancel)
                val latestLock = rememberUpdatedState(onVoiceRecordLock)
                val latestCancelHint = rememberUpdatedState(onVoiceCancelHint)
                val latestRelease = rememberUpdatedState(onVoiceRecordRelease)
                // A plain Box instead of an IconButton so the raw pointer loop below gets every
                // down, move and up event; its background turns bright while a hold is recording.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(if (holdRecording) LorroliaColors.PrimaryBright else LorroliaColors.Glass)
                        .pointerInput(cancelThresholdPx, lockThresholdPx) {
                            // Each pass of the loop handles one whole gesture; the loop stops only
                            // when the pointerInput coroutine is cancelled, when its keys change
                            // or the mic leaves composition.
                            awaitPointerEventScope {
                                while (true) {
                                    groupVoiceHoldGesture(
                                        latestPermissionGranted,
                                        latestRequestPermission,
                                        cancelThresholdPx,
                                        lockThresholdPx,
                                        latestStart,
                                        latestCancel,
                                        latestLock,
                                        latestCancelHint,
                                        latestRelease,
                                    )
                                }
                            }
                        }
                        .testTag("gc_composer_mic"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Decoration only; all input is handled by the Box's pointer loop.
                    Icon(Icons.Filled.Mic, contentDescription = "Голосовое сообщение", tint = LorroliaColors.TextPrimary)
                }
            }
        }
    }
}

/** Generic chip body for a non-image attachment: an icon over the file name. */
@Composable
internal fun AttachmentFileTile(icon: ImageVector, label: String) {
    // fillMaxSize makes the tile take its size from the chip around it, so the caller sets the
    // tile's dimensions.
    Column(
        modifier = Modifier.fillMaxSize().padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = LorroliaColors.TextPrimary)
        // Long file names wrap to two lines and then end in an ellipsis.
        Text(
            text = label,
            color = LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
