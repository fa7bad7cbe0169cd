package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import ru.lorrolia.app.core.design.LorroliaColors

/*
 * Main column of the voice topic screen: header, connection state,
 * participant area, notice bar, push-to-talk control and voice controls.
 */
@Composable
private fun AdvancedVoiceTopicScreenContent(
    modifier: Modifier,
    ui: AdvancedVoiceSessionUi,
    title: String,
    subtitle: String,
    onJoin: () -> Unit,
    onCancel: () -> Unit,
    onBack: () -> Unit,
    screenShares: List<VoiceScreenShareUi>,
    activeShare: VoiceScreenShareUi?,
    selectedShareId: MutableState<String?>,
    focusedParticipant: AdvancedVoiceUiParticipant?,
    imageLoader: ImageLoader,
    pttEnabled: Boolean,
    onPttPressed: (Boolean) -> Unit,
    onMuteClick: () -> Unit,
    onWebcamClick: () -> Unit,
    onScreenShareClick: () -> Unit,
    onLeaveClick: () -> Unit,
    onSpeakerClick: () -> Unit,
    headerExpanded: MutableState<Boolean>,
    context: Context,
    onRetry: () -> Unit,
    pinnedUserId: MutableState<String?>,
    shareSheetVisible: MutableState<Boolean>,
    localPreviewUserId: MutableState<String?>,
    focusedUserId: MutableState<String?>,
    onNoticeAction: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("advanced_voice_topic_screen"),
    ) {
        // Each userId is counted once, so several entries for the same user do not inflate
        // occupancy. For example, entries for A, A and B give a count of 2.
        val participantCount = ui.participants.map { it.userId }.distinct().size
        val occupancy = voiceOccupancyLabel(participantCount, ui.room.userLimit)
        // A non-blank statusText from the session wins. Otherwise the label comes from the
        // connection state, and Idle gives an empty label.
        val statusText = ui.statusText.ifBlank {
            when (ui.connection) {
                AdvancedVoiceConnectionUi.Connecting -> "Подключение…"
                AdvancedVoiceConnectionUi.Connected -> "В канале"
                AdvancedVoiceConnectionUi.Reconnecting -> "Переподключение…"
                AdvancedVoiceConnectionUi.RequestingPermission -> "Микрофон…"
                AdvancedVoiceConnectionUi.HandoffRequired -> "Уже на другом устройстве"
                AdvancedVoiceConnectionUi.Error -> "Ошибка"
                AdvancedVoiceConnectionUi.Leaving -> "Выход…"
                AdvancedVoiceConnectionUi.Idle -> ""
            }
        }
        // Occupancy is passed only while Connected, so the header hides it in every other state.
        VoiceHeader(
            title = title,
            subtitle = subtitle,
            statusText = statusText,
            connection = ui.connection,
            onJoin = remember(ui, onJoin, onCancel) {
                {
                    // The header's single action button means join while Idle and cancel in every
                    // other state. ui is a remember key, so the lambda checks the current
                    // connection.
                    if (ui.connection == AdvancedVoiceConnectionUi.Idle) onJoin() else onCancel()
                }
            },
            onBack = onBack,
            occupancy = occupancy.takeIf { ui.connection == AdvancedVoiceConnectionUi.Connected },
            onOccupancyClick = remember { { headerExpanded.value = !headerExpanded.value } },
        )

        // Order matters here. HandoffRequired and Error are checked first. Connected, Reconnecting
        // and Idle all fall through to the participant layout in the else branch.
        when {
            ui.connection == AdvancedVoiceConnectionUi.HandoffRequired -> {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Ожидание выбора устройства…", color = LorroliaColors.textSecondary)
                }
            }

            ui.connection == AdvancedVoiceConnectionUi.Error -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(text = ui.errorMessage ?: "Не удалось подключиться", color = LorroliaColors.textPrimary)
                    Spacer(Modifier.height(12.dp))
                    // The settings shortcut appears only when the error text mentions "микрофон"
                    // in any letter case. A null errorMessage compares as not true, so no button
                    // is shown.
                    if (ui.errorMessage?.contains("микрофон", ignoreCase = true) == true) {
                        TextButton(
                            onClick = remember(context) {
                                {
                                    context.startActivity(
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                            // This opens this app's own details page in system
                                            // settings, where the user can grant the microphone
                                            // permission.
                                            data = Uri.fromParts("package", context.packageName, null)
                                        },
                                    )
                                }
                            },
                        ) {
                            Text("Настройки")
                        }
                    }
                    TextButton(onClick = onRetry) { Text("Повторить") }
                    TextButton(onClick = onLeaveClick) { Text("Закрыть") }
                }
            }

            ui.connection == AdvancedVoiceConnectionUi.Connecting ||
                ui.connection == AdvancedVoiceConnectionUi.RequestingPermission ||
                ui.connection == AdvancedVoiceConnectionUi.Leaving -> {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = LorroliaColors.primaryBright)
                        Spacer(Modifier.height(12.dp))
                        Text(ui.statusText, color = LorroliaColors.textSecondary)
                    }
                }
            }

            else -> {
                // Selecting a share card also pins that user, keeping the share selection and the
                // pin pointing at the same person.
                if (screenShares.isNotEmpty()) {
                    VoiceScreenShareCards(
                        participants = screenShares,
                        activeUserId = activeShare?.userId,
                        onSelect = remember(selectedShareId) {
                            { uid ->
                                selectedShareId.value = uid
                                pinnedUserId.value = uid
                            }
                        },
                    )
                }
                // An active screen share takes the stage ahead of a focused participant's webcam.
                // Only one of the two stages is shown.
                if (activeShare != null) {
                    ScreenShareStage(
                        name = activeShare.name,
                        track = activeShare.track,
                        onClose = remember { { shareSheetVisible.value = false } },
                    )
                } else if (focusedParticipant != null) {
                    WebcamStage(
                        participant = focusedParticipant,
                        localCameraFront = ui.localCameraFront,
                        onWebcamFocus = remember(focusedParticipant) {
                            {
                                // Tapping the focused webcam toggles the local preview. It is
                                // cleared when already set to this user and set to this user
                                // otherwise.
                                localPreviewUserId.value = if (localPreviewUserId.value == focusedParticipant.userId) {
                                    null
                                } else {
                                    focusedParticipant.userId
                                }
                            }
                        },
                        onClose = remember { { pinnedUserId.value = null } },
                    )
                }
                VoiceParticipantPages(
                    participants = ui.participants,
                    localCameraFirstFrame = ui.localCameraFirstFrame,
                    localCameraFront = ui.localCameraFront,
                    localCameraError = ui.localCameraError,
                    onPinChange = remember(selectedShareId) {
                        { uid ->
                            pinnedUserId.value = uid
                            // Pinning a user also selects their share. Unpinning (null) leaves the
                            // current share selection as it was.
                            if (uid != null) selectedShareId.value = uid
                        }
                    },
                    onFocusChange = remember {
                        { uid -> focusedUserId.value = uid }
                    },
                    imageLoader = imageLoader,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // The notice bar is drawn only when the session has a notice. Its "Ок" button calls
        // onNoticeAction.
        ui.notice?.let { notice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(LorroliaColors.surfaceElevated)
                    .padding(start = 14.dp, end = 4.dp)
                    .testTag("voice_notice"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = notice,
                    modifier = Modifier.weight(1f),
                    color = LorroliaColors.textPrimary,
                    fontSize = 13.sp,
                )
                TextButton(onClick = onNoticeAction) {
                    Text("Ок")
                }
            }
        }
        // The push-to-talk button requires both the session's pttMode and the pttEnabled flag
        // passed to this screen.
        if (ui.pttMode && pttEnabled) {
            // The pointerInput below is keyed on Unit, so recomposing while the button is held
            // (for example when pttHeld flips) does not restart the tap detector and cut off the
            // press.
            val pttModifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .height(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (ui.pttHeld) {
                        // The background turns translucent green while pttHeld is true, as
                        // feedback that the microphone is open.
                        Color(0xFF3DDC84).copy(alpha = 0.35f)
                    } else {
                        LorroliaColors.surfaceElevated
                    },
                )
            Box(
                modifier = pttModifier
                    .pointerInput(Unit) {
                        // onPress runs as a coroutine, and awaitRelease throws if the gesture is
                        // cancelled instead of released. The finally block makes sure every
                        // onPttPressed(true) is followed by onPttPressed(false), so talking stops
                        // even when the press is interrupted.
                        detectTapGestures(
                            onPress = {
                                onPttPressed(true)
                                try {
                                    awaitRelease()
                                } finally {
                                    onPttPressed(false)
                                }
                            },
                        )
                    }
                    .testTag("voice_ptt_button"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (ui.pttHeld) "Говорите…" else "Удерживайте, чтобы говорить",
                    color = LorroliaColors.textPrimary,
                )
            }
        }
        // VoiceControls gets pttEnabled as its pttMode rather than ui.pttMode, and onPushToTalk is
        // always false here.
        VoiceControls(
            muted = ui.muted,
            webcamOn = ui.webcamOn,
            screenSharing = ui.screenSharing,
            pttMode = pttEnabled,
            onMuteClick = onMuteClick,
            onWebcamClick = onWebcamClick,
            onScreenShareClick = onScreenShareClick,
            onLeaveClick = onLeaveClick,
            onPushToTalk = false,
            speakerOn = ui.speakerOn,
            onSpeakerClick = onSpeakerClick,
        )
    }
}
