/*
 * Draws one live voice room and routes every user action back to the caller through callbacks,
 * while the session data itself comes in as an AdvancedVoiceSessionUi snapshot.
 * AdvancedVoiceTopicScreen holds only view state: the watched screen share, the webcam pinned to
 * the stage, the webcam shown fullscreen, the selected member, and which sheet or dialog is open.
 * From that state it draws either a true fullscreen webcam or AdvancedVoiceTopicScreenContent plus
 * overlays. AdvancedVoiceTopicScreenContent lays out the header, a middle area chosen by
 * connection state, the notice bar, push-to-talk and VoiceControls. Permissions run in a fixed
 * order: on entry, notifications (API 33+) and then the microphone; the camera only when turning
 * it on; screen capture after the quality dialog. Back presses close one layer at a time before
 * leaving the screen.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.StopScreenShare
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil3.ImageLoader
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.webrtc.RendererCommon
import org.webrtc.VideoTrack
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaPicture
import ru.lorrolia.app.core.ui.components.LorroliaPictures
import ru.lorrolia.app.data.realtime.VoiceRoomPermissions
import ru.lorrolia.app.feature.auth.components.AuthScreenBackground
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.people.NameBadges

/**
 * The voice session itself is never changed here; each action goes out through a callback. Only
 * view selections are kept locally, and nearly all of them use plain remember, so they reset when
 * the screen leaves composition. onCancelHandoff defaults to onBack, so declining the device
 * handoff leaves the screen unless the caller passes something else. The callbacks with defaults
 * are no-ops when omitted, and onSaveRoomSettings then returns null.
 */
@Composable
fun AdvancedVoiceTopicScreen(
    ui: AdvancedVoiceSessionUi,
    topicTitle: String,
    groupTitle: String,
    imageLoader: ImageLoader,
    accountId: String,
    onRequestPermissionMarked: () -> Unit,
    onPermissionResult: (Boolean) -> Unit,
    onToggleMute: () -> Unit,
    onToggleWebcam: () -> Unit,
    onToggleScreenShare: (Intent) -> Unit,
    onLeave: () -> Unit,
    onBack: () -> Unit,
    onConfirmHandoff: () -> Unit = {},
    onCancelHandoff: () -> Unit = onBack,
    onDismissCameraUserMessage: () -> Unit = {},
    onSwitchCamera: () -> Unit = {},
    onCollectVideoQualityDiag: (suspend () -> String)? = null,
    onToggleDeafen: () -> Unit = {},
    onLoadRoomBans: ((List<VoiceRoomBan>) -> Unit) -> Unit = {},
    onLiftRoomBan: (targetUserId: String, done: (Boolean) -> Unit) -> Unit = { _, _ -> },
    isPremiumAccount: Boolean = false,
    onToggleSpeaker: () -> Unit = {},
    onSetPttMode: (Boolean) -> Unit = {},
    onSetPttHeld: (Boolean) -> Unit = {},
    onSetPeerVolume: (userId: String, percent: Int) -> Unit = { _, _ -> },
    onModerate: (action: String, targetUserId: String) -> Unit = { _, _ -> },
    onDismissNotice: () -> Unit = {},
    onShowNotice: (String) -> Unit = {},
    onRetryJoin: () -> Unit = {},
    onSaveRoomSettings: suspend (title: String, userLimit: Int, permissions: VoiceRoomPermissions) -> String? = { _, _, _ -> null },
    onWatchShare: (userId: String?) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // This is the only selection kept with rememberSaveable, so the watched share survives a
    // configuration change. The selected member, pinned webcam and fullscreen webcam are plain
    // remember and start empty again after recreation.
    val watchedShareState = rememberSaveable { mutableStateOf<String?>(null) }
    var watchedShareUserId by watchedShareState
    val selectedMemberState = remember { mutableStateOf<String?>(null) }
    var selectedMemberSessionKey by selectedMemberState
    var showRoomMenu by remember { mutableStateOf(false) }
    var showRoomSettings by remember { mutableStateOf(false) }
    var showBansDialog by remember { mutableStateOf(false) }
    var showShareQualityDialog by remember { mutableStateOf(false) }
    // Keyed on both participants and accountId, so the share card list is rebuilt only when one of
    // them changes, not on every recomposition.
    val screenShareCards = remember(ui.participants, accountId) {
        ui.participants.voiceScreenShares(accountId)
    }
    // The stored user id is not cleared when that user stops sharing. watchedShare simply becomes
    // null, and if the same user starts sharing again the card comes back already selected.
    val watchedShare = screenShareCards.firstOrNull { it.userId == watchedShareUserId }
    // Only remote shares are subscribed to; the local share is never watched.
    val watchedRemoteShareUserId = watchedShare?.takeIf { !it.isLocal }?.userId
    // Keyed on the remote user id and on the chat and topic ids, so onWatchShare fires again after
    // a room switch even when the id is the same. It also fires with null when the user watches
    // nothing or picks their own share.
    LaunchedEffect(watchedRemoteShareUserId, ui.chatId, ui.topicId) {
        onWatchShare(watchedRemoteShareUserId)
    }
    // The server-side room title wins, and the caller's topic title is only the fallback when it
    // is null.
    val roomTitle = ui.room.title ?: topicTitle
    // Shared guard between the entry effect and the notification-prompt callback, so the
    // microphone prompt is launched at most once per composition of this screen.
    var permissionAsked by remember { mutableStateOf(false) }
    // The microphone result goes to the caller unchanged; a denial is reported as false, and the
    // caller decides what state follows.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermissionResult(granted)
    }
    // A denied camera request does nothing at all, so the webcam stays off and no message is
    // shown. A granted one toggles the webcam straight away, so the user doesn't have to press the
    // button again.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) onToggleWebcam()
    }
    // A cancelled projection prompt, or an OK with no data Intent, is ignored. Only a real capture
    // Intent reaches onToggleScreenShare, which also receives an empty Intent to mean stop.
    val screenShareLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) onToggleScreenShare(data)
    }
    // The MutableState itself is handed to the content as shareSheetVisible, so tapping the share
    // stage there opens the fullscreen share dialog drawn here.
    val shareFullscreenState = remember { mutableStateOf(false) }
    var showShareFullscreen by shareFullscreenState
    // Reset when the watched share ends, so a later share does not open fullscreen by itself.
    LaunchedEffect(watchedShare == null) {
        if (watchedShare == null) showShareFullscreen = false
    }
    // While this key names a participant whose tile shows video, the whole screen is replaced by
    // TrueWebcamFullscreen, and the sheets and dialogs in the other branch are not composed.
    var fullscreenWebcamSessionKey by remember { mutableStateOf<String?>(null) }
    val stageWebcamState = remember { mutableStateOf<String?>(null) }
    var stageWebcamSessionKey by stageWebcamState
    // Session keys of tiles that currently draw video, judged by the same shouldShowFullCardVideo
    // test the tiles use. Both webcam selections are checked against this set, so they drop as
    // soon as that video goes away.
    val webcamKeysWithVideo = remember(ui.participants) {
        ui.participants
            .filter {
                VoiceCameraTileUi.shouldShowFullCardVideo(it.webcamOn, it.webcamVideoTrack != null, it.screenSharing)
            }
            .map { it.sessionKey }
            .toSet()
    }
    // When the pinned participant turns the camera off, loses the track, starts screen sharing or
    // leaves, shouldKeepWebcamFullscreen decides whether the pin survives. If it does not, the pin
    // is cleared so the stage doesn't come back by itself later.
    LaunchedEffect(stageWebcamSessionKey, webcamKeysWithVideo) {
        if (!VoiceCameraTileUi.shouldKeepWebcamFullscreen(stageWebcamSessionKey, webcamKeysWithVideo)) {
            stageWebcamSessionKey = null
        }
    }
    // Also checks the set directly, so the stage hides in the same frame the video goes away
    // instead of waiting one frame for the effect above to clear the key.
    val stageParticipant = ui.participants.firstOrNull {
        it.sessionKey == stageWebcamSessionKey && it.sessionKey in webcamKeysWithVideo
    }
    // Same clean-up rule as the stage pin, applied to the fullscreen key, so true fullscreen
    // closes when that participant's video ends.
    LaunchedEffect(fullscreenWebcamSessionKey, webcamKeysWithVideo) {
        if (!VoiceCameraTileUi.shouldKeepWebcamFullscreen(fullscreenWebcamSessionKey, webcamKeysWithVideo)) {
            fullscreenWebcamSessionKey = null
        }
    }
    // Tests the video predicate on the participant itself rather than through the set; the result
    // matches, because the set is built from the same predicate over the same list.
    val fullscreenParticipant = ui.participants.firstOrNull {
        it.sessionKey == fullscreenWebcamSessionKey &&
            VoiceCameraTileUi.shouldShowFullCardVideo(it.webcamOn, it.webcamVideoTrack != null, it.screenSharing)
    }
    // Runs after the notification prompt closes, whatever the answer. Only then does the
    // microphone prompt start, so two system permission dialogs never overlap. It is skipped if
    // the microphone was already asked for or is already granted.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ ->
        if (!permissionAsked &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissionAsked = true
            onRequestPermissionMarked()
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Runs once each time the screen enters composition. The notification prompt only exists from
    // API 33 (TIRAMISU); when it is shown, the microphone is asked for after it closes.
    LaunchedEffect(Unit) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older devices go
        // straight to the microphone check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // If the notification prompt launched and the microphone is still missing, the effect
            // stops here and its callback asks for the microphone later. If the launch threw, or
            // the microphone is already granted, control falls through to the check below.
            if (runCatching { notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }.isSuccess &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return@LaunchedEffect
            }
        }
        // An existing grant is reported as true without any prompt, so the caller can move on from
        // requesting permission at once.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            onPermissionResult(true)
        } else if (!permissionAsked) {
            // Ask for the microphone only once per screen.
            permissionAsked = true
            // The caller is told before the launch, so it knows a system prompt is on screen while
            // the result is pending.
            onRequestPermissionMarked()
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Each press closes one layer, in this order: fullscreen webcam, fullscreen share, pending
    // handoff (cancelled through onCancelHandoff), and only then the screen through onBack.
    BackHandler {
        when {
            fullscreenWebcamSessionKey != null -> fullscreenWebcamSessionKey = null
            showShareFullscreen -> showShareFullscreen = false
            ui.connection == AdvancedVoiceConnectionUi.HandoffRequired || ui.handoffPending -> onCancelHandoff()
            else -> onBack()
        }
    }
    // Shown for both the HandoffRequired state and the handoffPending flag. Tapping outside the
    // dialog is treated the same as Cancel.
    if (ui.connection == AdvancedVoiceConnectionUi.HandoffRequired || ui.handoffPending) {
        AlertDialog(
            onDismissRequest = onCancelHandoff,
            confirmButton = {
                TextButton(onClick = onConfirmHandoff) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = onCancelHandoff) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(android.R.string.dialog_alert_title)) },
            text = { Text(stringResource(R.string.advanced_voice_handoff_message)) },
        )
    }
    // Copied to a local value so the null check smart-casts. A blank message shows no dialog, the
    // same as null.
    val cameraUserMessage = ui.cameraUserMessage
    if (!cameraUserMessage.isNullOrBlank()) {
        AlertDialog(
            onDismissRequest = onDismissCameraUserMessage,
            confirmButton = {
                TextButton(onClick = onDismissCameraUserMessage) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(stringResource(android.R.string.dialog_alert_title)) },
            text = { Text(cameraUserMessage) },
        )
    }
    val videoQualityDiagText = remember { mutableStateOf<String?>(null) }
    val clipboardManager = LocalClipboardManager.current
    val coroutineScope = rememberCoroutineScope()
    // Turning the camera off never needs the permission, and turning it on with CAMERA granted
    // toggles at once. Otherwise the permission prompt opens, and the toggle happens in the
    // launcher callback if it is granted. If the launch throws, its message is shown as a notice.
    val onWebcamToggle: () -> Unit = {
        if (ui.webcamOn ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) {
            onToggleWebcam()
        } else {
            runCatching { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) }
                .onFailure { onShowNotice(it.message.orEmpty()) }
        }
    }
    // Stopping sends an empty Intent straight to onToggleScreenShare. Starting first opens the
    // quality dialog, whose confirm button runs startScreenCapture.
    val onScreenShareToggle: () -> Unit = {
        if (ui.screenSharing) {
            onToggleScreenShare(Intent())
        } else {
            showShareQualityDialog = true
        }
    }
    // A missing MediaProjectionManager makes the !! throw. runCatching catches that along with any
    // launch failure, and the exception message is shown as a notice.
    val startScreenCapture: () -> Unit = {
        val projectionManager = context.getSystemService(MediaProjectionManager::class.java)
        runCatching { screenShareLauncher.launch(projectionManager!!.createScreenCaptureIntent()) }
            .onFailure { onShowNotice(it.message.orEmpty()) }
    }
    // Mute, camera and share buttons are enabled only in Connected, Connecting and Reconnecting.
    // In Idle, RequestingPermission, HandoffRequired, Error and Leaving they are disabled.
    val controlsEnabled = ui.connection == AdvancedVoiceConnectionUi.Connected ||
        ui.connection == AdvancedVoiceConnectionUi.Connecting ||
        ui.connection == AdvancedVoiceConnectionUi.Reconnecting
    val webcamFullscreen = fullscreenParticipant != null
    // Called on every composition with the current flag, so the system bars hide when fullscreen
    // starts and come back when the flag turns false or the screen leaves composition.
    VoiceWebcamFullscreenSystemBars(webcamFullscreen)
    // The fullscreen branch replaces everything, including the member sheet, room menu and dialogs
    // from the other branch. Those are dropped from composition while a webcam is fullscreen,
    // though their flags stay as they are.
    if (webcamFullscreen) {
        // The !! cannot fail, because webcamFullscreen is exactly fullscreenParticipant != null.
        TrueWebcamFullscreen(
            fullscreenParticipant!!,
            ui.muted,
            ui.webcamOn,
            ui.screenSharing,
            controlsEnabled,
            onToggleMute,
            onWebcamToggle,
            onScreenShareToggle,
            onLeave,
            ui.localCameraFront,
            modifier.fillMaxSize().testTag("advanced_voice_topic_screen"),
        )
    } else {
        AuthScreenBackground {
            // The header menu button calls onJoin, which here is onRetryJoin, while the room is
            // Idle, and otherwise opens the room menu. headerExpanded and localPreviewUserId are
            // fresh remembered states created at this call site. pttEnabled is fixed to true, so
            // only ui.pttMode decides whether the push-to-talk bar appears.
            AdvancedVoiceTopicScreenContent(
                modifier = modifier,
                ui = ui,
                title = roomTitle,
                subtitle = groupTitle,
                onJoin = onRetryJoin,
                onCancel = { showRoomMenu = true },
                onBack = onBack,
                screenShares = screenShareCards,
                activeShare = watchedShare,
                selectedShareId = watchedShareState,
                focusedParticipant = stageParticipant,
                imageLoader = imageLoader,
                pttEnabled = true,
                onPttPressed = onSetPttHeld,
                onMuteClick = onToggleMute,
                onWebcamClick = onWebcamToggle,
                onScreenShareClick = onScreenShareToggle,
                onLeaveClick = onLeave,
                onSpeakerClick = onToggleSpeaker,
                headerExpanded = remember { mutableStateOf(false) },
                context = context,
                onRetry = onRetryJoin,
                pinnedUserId = stageWebcamState,
                shareSheetVisible = shareFullscreenState,
                localPreviewUserId = remember { mutableStateOf<String?>(null) },
                focusedUserId = selectedMemberState,
                onNoticeAction = onDismissNotice,
            )
        }
        // The dialog needs both the flag and a live track. If the share ends, watchedShare becomes
        // null and the effect above also clears the flag.
        if (showShareFullscreen && watchedShare?.track != null) {
            Dialog(
                onDismissRequest = { showShareFullscreen = false },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                    // Aspect fit with the Contain presentation keeps the whole shared screen
                    // visible, letterboxed on the black background, rather than cropped.
                    VoiceVideoRendererBound(
                        track = watchedShare.track,
                        mirror = false,
                        modifier = Modifier.fillMaxSize(),
                        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT,
                        presentation = VoiceCameraTileUi.VideoPresentation.Contain,
                        debugTag = "screen-fullscreen",
                    )
                    IconButton(
                        onClick = { showShareFullscreen = false },
                        modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding(),
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
                    }
                }
            }
        }
        // If the selected member has left the room, the key is cleared during composition and
        // nothing is drawn, so the sheet never shows a member who is no longer there.
        selectedMemberSessionKey?.let { memberKey ->
            val member = ui.participants.firstOrNull { it.sessionKey == memberKey }
            if (member == null) {
                selectedMemberSessionKey = null
            } else {
                // The lambdas close over this member. Volume, watch-share and moderation therefore
                // act on the member's user id, while the fullscreen action uses the member's
                // session key, because fullscreen is tracked per device session.
                VoiceMemberSheet(
                    member,
                    ui,
                    { selectedMemberSessionKey = null },
                    { percent -> onSetPeerVolume(member.userId, percent) },
                    { watchedShareUserId = member.userId },
                    { fullscreenWebcamSessionKey = member.sessionKey },
                    { action -> onModerate(action, member.userId) },
                    onToggleMute,
                    onToggleDeafen,
                    onWebcamToggle,
                    onSwitchCamera,
                    onLeave,
                )
            }
        }
        // The menu only sets flags here. Opening settings or bans from it sets showRoomSettings or
        // showBansDialog, and those dialogs are drawn below on the next composition.
        if (showRoomMenu) {
            VoiceRoomMenuSheet(
                ui,
                { showRoomMenu = false },
                onToggleDeafen,
                onToggleSpeaker,
                onSetPttMode,
                { showRoomSettings = true },
                { showBansDialog = true },
            )
        }
        // The quality dialog is closed before the capture Intent is launched, so it isn't still on
        // screen when the system projection prompt returns.
        if (showShareQualityDialog) {
            ShareQualityDialog(
                isPremiumAccount,
                { showShareQualityDialog = false },
                {
                    showShareQualityDialog = false
                    startScreenCapture()
                },
            )
        }
        if (showBansDialog) {
            VoiceRoomBansDialog(onLoadRoomBans, onLiftRoomBan, { showBansDialog = false })
        }
        // The dialog gets the current title, user limit and permissions as its starting values,
        // and hands the edited values to onSaveRoomSettings.
        if (showRoomSettings) {
            VoiceRoomSettingsDialog(
                roomTitle,
                ui.room.userLimit,
                ui.room.permissions,
                { showRoomSettings = false },
                onSaveRoomSettings,
            )
        }
    }
}

internal fun AdvancedVoiceTopicScreenlambda1lambda0() = Unit

internal fun AdvancedVoiceTopicScreenlambda3lambda2() = Unit

internal fun AdvancedVoiceTopicScreenlambda5lambda4() = Unit

internal fun AdvancedVoiceTopicScreenlambda7lambda6() = Unit

internal fun AdvancedVoiceTopicScreenlambda9lambda8(callback: Function1<*, *>) = Unit

internal fun AdvancedVoiceTopicScreenlambda11lambda10(
    text: String,
    callback: Function1<*, *>,
) = Unit

internal fun AdvancedVoiceTopicScreenlambda13lambda12() = Unit

internal fun AdvancedVoiceTopicScreenlambda15lambda14(enabled: Boolean) = Unit

internal fun AdvancedVoiceTopicScreenlambda17lambda16(serverVerify: Boolean) = Unit

internal fun AdvancedVoiceTopicScreenlambda19lambda18(
    task: String,
    port: Int,
) = Unit

internal fun AdvancedVoiceTopicScreenlambda21lambda20(
    copied: String,
    args: String,
) = Unit

internal fun AdvancedVoiceTopicScreenlambda23lambda22() = Unit

internal fun AdvancedVoiceTopicScreenlambda25lambda24(query: String) = Unit

internal fun AdvancedVoiceTopicScreenlambda27lambda26() = Unit

internal fun AdvancedVoiceTopicScreenlambda30lambda29(value: String?) = Unit

internal fun AdvancedVoiceTopicScreenlambda32lambda31(): MutableState<String?> = mutableStateOf<String?>(null)

/**
 * This and the helpers below only read or assign the value of the MutableState they are given,
 * with no other side effect.
 */
private fun AdvancedVoiceTopicScreenlambda33(state: MutableState<String?>): String? = state.value

private fun AdvancedVoiceTopicScreenlambda36(state: MutableState<String?>): String? = state.value

private fun AdvancedVoiceTopicScreenlambda39(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda42(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda43(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda45(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda48(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda49(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda55(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda56(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Forwards the flag unchanged, so both true and false reach the callback.
 */
internal fun AdvancedVoiceTopicScreenlambda58lambda57(
    onToolStartRequested: (Boolean) -> Unit,
    it: Boolean,
) {
    onToolStartRequested(it)
}

/**
 * Only a true flag opens the debug logs; false is ignored.
 */
internal fun AdvancedVoiceTopicScreenlambda60lambda59(
    onOpenDebugLogs: () -> Unit,
    it: Boolean,
) {
    if (it) {
        onOpenDebugLogs()
    }
}

// Activity-result callback.
internal fun AdvancedVoiceTopicScreenlambda62lambda61(
    onResult: (Intent?) -> Unit,
    result: ActivityResult,
) {
    // Same rule as the screen-capture launcher: a cancelled result, or one without data, never
    // reaches onResult.
    if (result.resultCode == Activity.RESULT_OK && result.data != null) {
        onResult(result.data)
    }
}

private fun AdvancedVoiceTopicScreenlambda64(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda65(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda67(state: MutableState<String?>): String? = state.value

private fun AdvancedVoiceTopicScreenlambda68(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda70(state: MutableState<String?>): String? = state.value

internal fun AdvancedVoiceTopicScreenlambda80lambda79(grounding: Boolean) = Unit

// Back handling: closes the open text first, then the flagged layer, and only then leaves the screen.
internal fun AdvancedVoiceTopicScreenlambda83lambda82(
    ui: AdvancedVoiceSessionUi,
    onHandoff: () -> Unit,
    onBack: () -> Unit,
    text: MutableState<String?>,
    flag: MutableState<Boolean>,
) {
    // One layer per call: a non-null text is cleared and nothing else happens, even if the flag is
    // also set. Unlike the screen's BackHandler, only HandoffRequired triggers onHandoff here; a
    // handoffPending flag alone falls through to onBack.
    if (AdvancedVoiceTopicScreenlambda67(text) != null) {
        AdvancedVoiceTopicScreenlambda68(text, null)
    } else if (AdvancedVoiceTopicScreenlambda64(flag)) {
        AdvancedVoiceTopicScreenlambda65(flag, false)
    } else if (ui.connection == AdvancedVoiceConnectionUi.HandoffRequired) {
        onHandoff()
    } else {
        onBack()
    }
}

@Composable
internal fun AdvancedVoiceTopicScreenlambda84(onDismiss: () -> Unit) {
    // Close button tinted with the accent color; it only calls onDismiss.
    TextButton(onClick = onDismiss) { Text(text = "Закрыть", color = LorroliaColors.Accent) }
}

@Composable
internal fun AdvancedVoiceTopicScreenlambda85(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text = "Отмена") }
}

@Composable
internal fun AdvancedVoiceTopicScreenlambda87(text: String) {
    Text(text = text, color = LorroliaColors.TextSecondary)
}

/**
 * Accent-tinted button; the click goes straight to onClick with no state of its own.
 */
@Composable
internal fun AdvancedVoiceTopicScreenlambda86(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text = "Сообщения", color = LorroliaColors.Accent) }
}

private fun AdvancedVoiceTopicScreenlambda89(state: MutableState<String?>): String? = state.value

private fun AdvancedVoiceTopicScreenlambda90(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Clears the state to null through the shared setter.
 */
private fun AdvancedVoiceTopicScreenlambda92lambda91(state: MutableState<String?>) {
    AdvancedVoiceTopicScreenlambda90(state, null)
}

// Scrollable block for long text, capped in height.
@Composable
private fun AdvancedVoiceTopicScreenlambda100(text: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(text = text, color = LorroliaColors.TextSecondary, fontSize = 11.sp)
    }
}

@Composable
private fun AdvancedVoiceTopicScreenlambda95(clipboard: ClipboardManager, message: String) {
    // Keyed on the clipboard and the message, so the click lambda is rebuilt when the text
    // changes; each press copies the text currently shown, as an AnnotatedString.
    val action = remember(clipboard, message) {
        {
            clipboard.setText(AnnotatedString(message))
        }
    }

    TextButton(onClick = action) { Text(text = "Скопировать") }
}

@Composable
private fun AdvancedVoiceTopicScreenlambda98(summaryLocation: MutableState<String?>) {
    // Remembered without keys, so the lambda keeps the state object passed at first composition
    // and clears that one to null on click.
    val action = remember {
        {
            AdvancedVoiceTopicScreenlambda90(summaryLocation, null)
        }
    }

    TextButton(onClick = action) { Text(text = "Закрыть", color = LorroliaColors.Accent) }
}

private fun AdvancedVoiceTopicScreenlambda102lambda101(
    scope: CoroutineScope,
    loadVideoDiag: suspend () -> String?,
    diagText: MutableState<String?>,
) {
    // The result is written only when loadVideoDiag returns. If the scope is cancelled first, for
    // example because the caller left composition, diagText keeps its old value.
    scope.launch {
        AdvancedVoiceTopicScreenlambda90(diagText, loadVideoDiag())
    }
}

// Camera button: only moderators may turn the camera on in restricted rooms,
// and the permission is requested before the first switch-on.
private fun onCameraClick(
    context: Context,
    ui: AdvancedVoiceSessionUi,
    onError: (String) -> Unit,
    onToggleCamera: () -> Unit,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    // The room restriction is checked before the permission, so a user who may not turn the camera
    // on is never shown the system prompt. Turning the camera off skips both checks and always
    // toggles.
    if (!ui.webcamOn && !ui.room.canUseCamera) {
        onError("Камеру в этой комнате могут включать только модераторы")
    } else if (!ui.webcamOn && !granted) {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    } else {
        onToggleCamera()
    }
}

// Screen share button: a null result stops the running share.
private fun onScreenShareClick(
    ui: AdvancedVoiceSessionUi,
    onScreenShareResult: (Intent?) -> Unit,
    onError: (String) -> Unit,
    screenSharePending: MutableState<Boolean>,
) {
    // Stopping comes first, so a running share can always be stopped even in a room that does not
    // allow starting one. Starting only raises the pending flag; the capture itself is launched
    // elsewhere.
    if (ui.screenSharing) {
        onScreenShareResult(null)
    } else if (!ui.room.canUseScreenShare) {
        onError("Демонстрацию экрана в этой комнате могут включать только модераторы")
    } else {
        screenSharePending.value = true
    }
}

private fun launchScreenCapture(
    context: Context,
    screenCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onError: (String) -> Unit,
) {
    // A missing manager (the !!) and a failed launch give the same generic message; the exception
    // itself is dropped.
    val projectionManager = context.getSystemService(MediaProjectionManager::class.java)
    val result = runCatching {
        screenCaptureLauncher.launch(projectionManager!!.createScreenCaptureIntent())
    }
    if (result.exceptionOrNull() != null) {
        onError("Не удалось начать демонстрацию экрана")
    }
}

// Participants split into pages of a horizontal pager; with more than one page a page indicator
// is shown, plus a jump to the page of a remote speaker when that page isn't the current one.
@Composable
private fun VoiceParticipantPages(
  participants: List<AdvancedVoiceUiParticipant>,
  localCameraFirstFrame: Boolean,
  localCameraFront: Boolean,
  localCameraError: String?,
  onOpenWebcamFullscreen: (String) -> Unit,
  onOpenMenu: (String) -> Unit,
  imageLoader: ImageLoader,
  modifier: Modifier = Modifier,
) {
  // Pages are recomputed only when the participant list changes. voicePagesOf decides how
  // participants are split into pages.
  val pages = remember(participants) { participants.voicePagesOf() }
  // pageCount is a lambda reading pages.size, so the pager follows the current page count after
  // participants join or leave.
  val pagerState = rememberPagerState(pageCount = { pages.size })
  val scope = rememberCoroutineScope()
  // First page holding a remote participant who is speaking, or null when there is none or the
  // user is already on that page. Example: pages [A, B] and [C, D] with D speaking, current page 0
  // gives 1; on page 1 it gives null. The local session speaking is ignored.
  val speakingPage =
    pages.indexOfFirst { page -> page.any { it.speaking && !it.isLocalSession } }
      .takeIf { it >= 0 && it != pagerState.currentPage }

  Column(
    modifier = modifier.fillMaxWidth(),
  ) {
    HorizontalPager(
      state = pagerState,
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .testTag("voice_participant_pager"),
    ) { page ->
      val pageParticipants = pages.getOrNull(page) ?: emptyList()
      LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
      ) {
        // Keyed by session, not user, so one user on two devices gets two tiles, and each tile's
        // state follows its session when the order changes.
        items(pageParticipants, key = { it.sessionKey }) { participant ->
          ParticipantTile(
            participant = participant,
            imageLoader = imageLoader,
            localCameraFront = localCameraFront,
            localCameraFirstFrame = localCameraFirstFrame,
            localCameraError = localCameraError,
            onOpenMenu = { onOpenMenu(participant.sessionKey) },
            onOpenWebcamFullscreen = { onOpenWebcamFullscreen(participant.sessionKey) },
          )
        }
      }
    }
    if (pages.size > 1) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The page number is shown 1-based. The room count here is participants.size, which counts
        // sessions, while the header counts distinct user ids, so the two can differ.
        Text(
          "Страница ${pagerState.currentPage + 1} из ${pages.size} " +
            "· ${participants.size} в комнате",
          color = LorroliaColors.TextSecondary,
          fontSize = 12.sp,
        )
        speakingPage?.let { page ->
          val displayName =
            pages[page].first { it.speaking && !it.isLocalSession }.displayName
          // animateScrollToPage suspends, so it runs in the remembered scope and is cancelled if
          // the pager leaves composition.
          TextButton(onClick = {
            scope.launch { pagerState.animateScrollToPage(page) }
          }) {
            Text("Говорит $displayName", maxLines = 1)
          }
        }
      }
    }
  }
}

// Grid content of one participant page, keyed by the participant session.
private fun LazyGridScope.voiceParticipantPageItems(
    participants: List<AdvancedVoiceUiParticipant>,
    muted: Boolean,
    focusedSessionKey: String,
    controlsEnabled: Boolean,
    onFocusParticipant: (AdvancedVoiceUiParticipant) -> Unit,
    onToggleWebcamPressParticipant: (AdvancedVoiceUiParticipant) -> Unit,
    imageLoader: ImageLoader,
) {
    // Every tile here gets a first frame, no camera error and front camera. A local tile therefore
    // never shows the connecting or error hint, and its video is mirrored. In the video layout a
    // tap calls onToggleWebcamPressParticipant; in either layout the menu action calls
    // onFocusParticipant.
    items(participants, key = { it.sessionKey }) { participant ->
        ParticipantTile(
            participant = participant,
            localCameraFirstFrame = true,
            localCameraError = null,
            localCameraFront = true,
            onOpenWebcamFullscreen = { onToggleWebcamPressParticipant(participant) },
            onOpenMenu = { onFocusParticipant(participant) },
            imageLoader = imageLoader,
        )
    }
}

private fun scrollToParticipantPage(scope: CoroutineScope, pagerState: PagerState, page: Int) {
    // Fire-and-forget animated scroll in the given scope; nothing waits for it to finish.
    scope.launch { pagerState.animateScrollToPage(page) }
}

@Composable
private fun RowScope.SpeakingNowButtonLabel(speakerName: String) {
    // One line, ellipsized, so a long name can't push other items out of the row.
    Text(
        text = "Говорит: $speakerName",
        color = LorroliaColors.PrimaryBright,
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

// Hides the system bars while the webcam is shown fullscreen.
@Composable
private fun VoiceWebcamFullscreenSystemBars(active: Boolean) {
    val view = LocalView.current
    // Keyed on active. Turning fullscreen on draws edge to edge and hides the bars, and a swipe
    // shows them only briefly. Whenever the key changes or the screen leaves, onDispose shows the
    // bars again. If the view's context is not an Activity, nothing is changed.
    DisposableEffect(active) {
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        if (active && window != null && controller != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            VoiceFullscreenVideoDiag.captureWindowFromView(view)
        }
        onDispose {
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

@Composable
private fun TrueWebcamFullscreen(
    participant: AdvancedVoiceUiParticipant,
    muted: Boolean,
    webcamOn: Boolean,
    screenSharing: Boolean,
    controlsEnabled: Boolean,
    onToggleMute: () -> Unit,
    onToggleWebcam: () -> Unit,
    onToggleScreenShare: () -> Unit,
    onLeave: () -> Unit,
    localCameraFront: Boolean,
    modifier: Modifier = Modifier,
) {
    // Each layout pass reports the root's size and window position to VoiceFullscreenVideoDiag,
    // and captures the window again.
    val view = LocalView.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .onGloballyPositioned { coords ->
                val positionInWindow = coords.positionInWindow()
                VoiceFullscreenVideoDiag.logRoot(
                    coords.size.width,
                    coords.size.height,
                    positionInWindow.x.toInt(),
                    positionInWindow.y.toInt(),
                )
                VoiceFullscreenVideoDiag.captureWindowFromView(view)
            }
            .testTag("voice_webcam_fullscreen"),
    ) {
        // Mirrored only for the local session on the front camera. Aspect fill covers the whole
        // screen and crops whatever part of the video doesn't match its shape.
        VoiceVideoRendererBound(
            participant.webcamVideoTrack,
            participant.isLocalSession && localCameraFront,
            Modifier.matchParentSize(),
            RendererCommon.ScalingType.SCALE_ASPECT_FILL,
            VoiceCameraTileUi.VideoPresentation.Fullscreen,
            "fullscreen:${participant.sessionKey}",
            null,
            null,
            null,
        )

        // Floating island form (the positional true), placed above the navigation bar. No speaker
        // button is shown here, because speakerOn keeps its null default.
        VoiceControls(
            muted,
            webcamOn,
            screenSharing,
            controlsEnabled,
            onToggleMute,
            onToggleWebcam,
            onToggleScreenShare,
            onLeave,
            true,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp)
                .testTag("voice_fullscreen_controls_island"),
        )
    }
}

// Header bar: back control, the topic and group titles, the connection status or dot,
// and the room menu button.
@Composable private fun VoiceHeader(topicTitle: String, groupTitle: String, statusText: String, connection: AdvancedVoiceConnectionUi, onBack: () -> Unit, onDebugVideoDiag: (() -> Unit)? = null, occupancy: String? = null, onOpenMenu: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = LorroliaColors.TextPrimary) }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(topicTitle, color = LorroliaColors.TextPrimary, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(occupancy?.let { "Участников: $it" }, groupTitle).joinToString(" · "),
                color = LorroliaColors.TextSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Кнопка диагностики — только если передан обработчик.
        if (onDebugVideoDiag != null) {
            TextButton(onClick = onDebugVideoDiag) { Text("Диагн.", color = LorroliaColors.TextSecondary, fontSize = 12.sp) }
        }
        // Connected, Reconnecting and Error get their own colors; every other state uses the
        // secondary text color.
        val dotColor =
            when (connection) {
                AdvancedVoiceConnectionUi.Connected -> Color(0xFF3DDC84) // яркий зелёный
                AdvancedVoiceConnectionUi.Reconnecting -> Color(0xFFFFC107) // жёлтый
                AdvancedVoiceConnectionUi.Error -> Color(0xFFFF6B6B) // красный
                else -> LorroliaColors.TextSecondary
            }
        // «Соединён» — только зелёная точка (без подписи); иначе — подпись.
        if (connection == AdvancedVoiceConnectionUi.Connected) {
            Box(Modifier.padding(horizontal = 4.dp).size(10.dp).clip(CircleShape).background(dotColor).testTag("voice_connected_dot"))
        } else {
            Text(statusText, color = dotColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 110.dp))
        }
        // Меню этой комнаты (трёхточие) — справа
        IconButton(onClick = onOpenMenu, modifier = Modifier.testTag("voice_room_menu")) {
            @Suppress("DEPRECATION")
            Icon(Icons.Default.MoreVert, contentDescription = "Меню комнаты", tint = LorroliaColors.TextPrimary)
        }
    }
}

/** Поверхность surfaceElevated. */
@Composable
private fun WebcamStage(
    participant: AdvancedVoiceUiParticipant,
    localCameraFront: Boolean,
    onTap: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier =
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).clip(RoundedCornerShape(12.dp))
                .background(LorroliaColors.SurfaceElevated)
                .testTag("voice_webcam_stage"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text =
                    if (participant.isLocalSession) {
                        "Ваша камера"
                    } else {
                        "Камера: ${participant.displayName}"
                    },
                color = LorroliaColors.TextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                modifier =
                    Modifier.weight(1f)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            IconButton(
                onClick = onClose,
                modifier = Modifier.testTag("voice_webcam_stage_close"),
            ) {
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Filled.Close,
                    contentDescription = "Скрыть камеру",
                    tint = LorroliaColors.TextPrimary,
                )
            }
        }
        // The box is fixed at 4:3 and only the video area is tappable. The video is aspect-fit
        // inside it, so 16:9 video shows with bars rather than cropped.
        Box(
            modifier =
                Modifier.fillMaxWidth().aspectRatio(4f / 3f)
                    .clickable(onClick = onTap),
        ) {
            VoiceVideoRendererBound(
                track = participant.webcamVideoTrack,
                mirror = participant.isLocalSession && localCameraFront,
                modifier = Modifier.matchParentSize(),
                scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT,
                presentation = VoiceCameraTileUi.VideoPresentation.Contain,
                debugTag = "webcam-stage:${participant.sessionKey}",
            )
        }
    }
}

/**
 * The whole card, caption included, is tappable, and the caller opens the fullscreen share dialog
 * from that tap. The video area is fixed at 16:9.
 */
@Composable
private fun ScreenShareStage(
    displayName: String,
    track: VideoTrack,
    onTap: () -> Unit,
) {
    Column(
        modifier =
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).clip(RoundedCornerShape(12.dp))
                .background(LorroliaColors.SurfaceElevated)
                .clickable(onClick = onTap)
                .testTag("voice_screen_stage"),
    ) {
        Text(
            text = "$displayName — демонстрация экрана",
            color = LorroliaColors.TextSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
        VoiceVideoRendererBound(
            track = track,
            mirror = false,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL,
            presentation = VoiceCameraTileUi.VideoPresentation.Contain,
            debugTag = "screen-stage",
        )
    }
}

/**
 * One shape shared by clip, background and border, so the three edges line up on every tile.
 */
internal val ParticipantCardShape = RoundedCornerShape(VoiceCameraTileUi.ParticipantTileCornerRadius)

@Composable
internal fun ParticipantTile(
    participant: AdvancedVoiceUiParticipant,
    localCameraFirstFrame: Boolean,
    localCameraError: String?,
    localCameraFront: Boolean,
    onOpenWebcamFullscreen: () -> Unit,
    onOpenMenu: () -> Unit,
    imageLoader: ImageLoader,
) {
    // The visual state is derived from the speaking and muted flags by VoiceSpeakingVisualPolicy.
    // Border, hint and avatar ring all follow this one value, so they can't disagree.
    val visualState = VoiceSpeakingVisualPolicy.resolve(participant.speaking, participant.muted)
    val targetBorder = when (visualState) {
        VoiceParticipantVisualState.Speaking -> Color(0xFF3DDC84)
        VoiceParticipantVisualState.Muted -> Color(0xFFFF6B6B).copy(alpha = 0.55f)
        VoiceParticipantVisualState.Idle -> Color.Transparent
    }
    // Changes of border color are animated over 160 ms, so speaking on and off doesn't flicker.
    val borderColor by animateColorAsState(
        targetValue = targetBorder,
        animationSpec = tween(160),
        label = "voiceSpeakingBorder",
    )
    // Speaking gets a thicker 3dp border. Idle keeps 2dp, but its border color is transparent, so
    // no line shows.
    val borderWidth = if (visualState == VoiceParticipantVisualState.Speaking) 3.dp else 2.dp
    val showWebcamLayout = VoiceCameraTileUi.shouldShowFullCardVideo(
        webcamOn = participant.webcamOn,
        hasWebcamTrack = participant.webcamVideoTrack != null,
        screenSharing = participant.screenSharing,
    )
    // Priority: camera error, then waiting for the first frame, then the voice state. The first
    // two apply only to the local tile in video layout. Example: own camera on, no frame yet,
    // speaking: the hint reads "Камера подключается…", not "Говорит".
    val videoHint = when {
        showWebcamLayout && participant.isLocalSession && !localCameraError.isNullOrBlank() ->
            "Не удалось получить изображение с камеры"
        showWebcamLayout && participant.isLocalSession && !localCameraFirstFrame ->
            "Камера подключается…"
        else -> when (visualState) {
            VoiceParticipantVisualState.Muted -> "Без звука"
            VoiceParticipantVisualState.Speaking -> "Говорит"
            VoiceParticipantVisualState.Idle -> "В канале"
        }
    }
    // Only the avatar layout is clipped. The video layout is not clipped, but its background and
    // border still use the rounded shape.
    val tileModifier = Modifier
        .fillMaxWidth()
        .height(VoiceCameraTileUi.ParticipantTileHeight)
        .then(
            if (!showWebcamLayout) {
                Modifier.clip(ParticipantCardShape)
            } else {
                Modifier
            },
        )
        .background(
            color = if (showWebcamLayout) {
                Color.Black
            } else if (visualState == VoiceParticipantVisualState.Speaking) {
                LorroliaColors.PrimaryBright.copy(alpha = 0.16f)
            } else {
                LorroliaColors.SurfaceElevated
            },
            shape = ParticipantCardShape,
        )
        .border(
            width = borderWidth,
            color = borderColor,
            shape = ParticipantCardShape,
        )
        .then(
            if (showWebcamLayout) {
                Modifier
                    .combinedClickable(
                        onClick = onOpenWebcamFullscreen,
                        onLongClick = onOpenMenu,
                    )
                    .testTag("voice_webcam_tile")
            } else {
                Modifier
                    .clickable(onClick = onOpenMenu)
                    .testTag("voice_participant_tile")
            },
        )

    Box(modifier = tileModifier) {
        if (showWebcamLayout) {
            VoiceVideoRendererBound(
                track = participant.webcamVideoTrack,
                mirror = participant.isLocalSession && localCameraFront,
                scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                presentation = VoiceCameraTileUi.VideoPresentation.Tile,
                debugTag = "tile:${participant.sessionKey}",
                overlayTitle = participant.displayName,
                overlaySubtitle = participant.subtitle,
                overlayStatus = videoHint,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("voice_webcam_tile_renderer"),
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(VoiceCameraTileUi.ParticipantTilePadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Avatar, identity and mic rows are drawn with onVideo = false, so they use the
                // normal palette rather than the white-on-video colors.
                ParticipantAvatarLetter(participant, visualState, imageLoader)
                Spacer(Modifier.height(8.dp))
                ParticipantIdentityTexts(participant, onVideo = false)
                Spacer(Modifier.height(4.dp))
                ParticipantMicStatusRow(participant, visualState, onVideo = false)
            }
        }

        // The role badge is drawn in the top-left corner only when staffRole returns an image for
        // the role.
        LorroliaPictures.staffRole(participant.role)?.let { role ->
            LorroliaPicture(
                res = role,
                size = 24.dp,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
            )
        }
        // The explicit menu button exists only in the video layout, where a plain tap is already
        // taken by the video action.
        if (showWebcamLayout) {
            IconButton(
                onClick = onOpenMenu,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(36.dp)
                    .testTag("voice_tile_menu"),
            ) {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "Действия по участнику",
                    tint = Color.White,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

// Private composables that draw a participant's avatar, identity texts and
// microphone status row in the voice topic screen.

@Composable
private fun ParticipantAvatarLetter(
    participant: AdvancedVoiceUiParticipant,
    state: VoiceParticipantVisualState,
    loader: ImageLoader,
) {
    // The fill and a 2dp green ring brighten while speaking; otherwise the border width is 0dp and
    // the color transparent.
    Box(
        modifier = Modifier
            .size(VoiceCameraTileUi.ParticipantAvatarSize)
            .clip(CircleShape)
            .background(
                LorroliaColors.PrimaryBright.copy(
                    alpha = if (state == VoiceParticipantVisualState.Speaking) 0.50f else 0.25f,
                ),
            )
            .border(
                width = if (state == VoiceParticipantVisualState.Speaking) {
                    2.dp
                } else {
                    0.dp
                },
                color = if (state == VoiceParticipantVisualState.Speaking) {
                    Color(0xFF3DDC84)
                } else {
                    Color.Transparent
                },
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Единый компонент аватара.
        LorroliaDialogAvatar(
            kind = DialogKind.Direct,
            avatarKey = participant.avatarKey,
            imageLoader = loader,
            size = VoiceCameraTileUi.ParticipantAvatarSize,
        )
    }
}

@Composable
private fun ParticipantIdentityTexts(
    participant: AdvancedVoiceUiParticipant,
    onVideo: Boolean,
) {
    // onVideo switches to white text, so names stay readable over video.
    val primary = if (onVideo) Color.White else LorroliaColors.TextPrimary
    val secondary = if (onVideo) Color.White.copy(alpha = 0.85f) else LorroliaColors.TextSecondary
    // Ряд с именем и значками справа.
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = participant.displayName,
            color = primary,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        NameBadges.Show(
            userId = participant.userId,
            modifier = Modifier.padding(start = 4.dp),
            size = 15.dp,
        )
    }
    val subtitle = participant.subtitle
    // Off video, the subtitle line is always drawn, with a single space when there is no subtitle,
    // so all avatar tiles keep the same height. On video, a missing subtitle takes no line.
    if (subtitle != null || !onVideo) {
        Text(
            text = subtitle ?: " ",
            color = secondary,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ParticipantMicStatusRow(
    participant: AdvancedVoiceUiParticipant,
    state: VoiceParticipantVisualState,
    onVideo: Boolean,
) {
    // The icon follows the muted flag while the tint follows the visual state, so the two are
    // derived separately.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Иконка микрофона по mute-state.
        Icon(
            imageVector = if (participant.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
            contentDescription = null,
            tint = when (state) {
                VoiceParticipantVisualState.Muted -> Color(0xFFFF6B6B)
                VoiceParticipantVisualState.Speaking -> Color(0xFF3DDC84)
                VoiceParticipantVisualState.Idle -> {
                    if (onVideo) Color.White.copy(alpha = 0.9f) else LorroliaColors.TextSecondary
                }
            },
            modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.size(4.dp))
        Text(
            text = when (state) {
                VoiceParticipantVisualState.Speaking -> "Говорит"
                VoiceParticipantVisualState.Muted -> "Без звука"
                VoiceParticipantVisualState.Idle -> "В канале"
            },
            color = when (state) {
                VoiceParticipantVisualState.Speaking -> Color(0xFF3DDC84)
                VoiceParticipantVisualState.Muted -> if (onVideo) Color.White.copy(alpha = 0.9f) else LorroliaColors.TextSecondary
                VoiceParticipantVisualState.Idle -> if (onVideo) Color.White.copy(alpha = 0.9f) else LorroliaColors.TextSecondary
            },
            fontSize = 12.sp,
        )
    }
}

// Voice call control bar: mute, camera, screen share, optional speaker and leave buttons.
@Composable
private fun VoiceControls(
    muted: Boolean,
    webcamOn: Boolean,
    screenSharing: Boolean,
    enabled: Boolean,
    onToggleMute: () -> Unit,
    onToggleWebcam: () -> Unit,
    onToggleScreenShare: () -> Unit,
    onLeave: () -> Unit,
    // Форма «островок»: компактная тёмная полоса кнопок.
    floating: Boolean = false,
    speakerOn: Boolean? = null,
    onToggleSpeaker: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Floating wraps its content in a translucent dark island. The normal bar fills the width and
    // spreads the buttons evenly.
    val rowModifier = if (floating) {
        modifier
            .wrapContentWidth()
            .clip(FloatingControlsIslandShape)
            .background(Color.Black.copy(alpha = 0.65f))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    } else {
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp)
    }
    val arrangement = if (floating) {
        Arrangement.spacedBy(10.dp)
    } else {
        Arrangement.SpaceEvenly
    }
    val accent = LorroliaColors.PrimaryBright
    val neutralFill = if (floating) Color.White.copy(alpha = 0.12f) else LorroliaColors.SurfaceElevated

    Row(
        modifier = rowModifier,
        horizontalArrangement = arrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mute, camera and share follow enabled. The speaker and leave buttons below have no
        // enabled flag, so leaving stays possible in any connection state.
        IconButton(
            onClick = onToggleMute,
            enabled = enabled,
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(
                    if (muted) {
                        // Красный (#ff6b6b) для состояния mic-off.
                        Color(0xFFFF6B6B)
                    } else {
                        neutralFill
                    },
                )
                .testTag("voice_mute_button"),
        ) {
            Icon(
                imageVector = if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                contentDescription = if (muted) "Включить микрофон" else "Выключить микрофон",
                tint = LorroliaColors.TextPrimary,
            )
        }

        IconButton(
            onClick = onToggleWebcam,
            enabled = enabled,
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(if (webcamOn) accent.copy(alpha = 0.35f) else neutralFill)
                .testTag("voice_camera_button"),
        ) {
            Icon(
                imageVector = if (webcamOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                contentDescription = if (webcamOn) "Выключить камеру" else "Включить камеру",
                tint = LorroliaColors.TextPrimary,
            )
        }

        IconButton(
            onClick = onToggleScreenShare,
            enabled = enabled,
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(if (screenSharing) accent.copy(alpha = 0.35f) else neutralFill)
                .testTag("voice_screen_button"),
        ) {
            Icon(
                imageVector = if (screenSharing) {
                    Icons.AutoMirrored.Filled.StopScreenShare
                } else {
                    Icons.AutoMirrored.Filled.ScreenShare
                },
                contentDescription = if (screenSharing) "Остановить демонстрацию" else "Демонстрация экрана",
                tint = LorroliaColors.TextPrimary,
            )
        }

        // Переключатель маршрута звука; показывается, только если состояние известно.
        if (speakerOn != null) {
            // The icon is always VolumeUp here; only the background shows whether the speaker is
            // on.
            IconButton(
                onClick = onToggleSpeaker,
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(if (speakerOn) accent.copy(alpha = 0.30f) else LorroliaColors.SurfaceElevated)
                    .testTag("voice_speaker_button"),
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = "Переключить звук на громкую связь",
                    tint = LorroliaColors.TextPrimary,
                )
            }
        }

        // Not gated by enabled, so the user can leave even while the session is in error or
        // handoff.
        IconButton(
            onClick = onLeave,
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(Color(0xFFE53935)) // красная кнопка выхода со звонка
                .testTag("voice_leave_button"),
        ) {
            Icon(
                imageVector = Icons.Filled.Call,
                contentDescription = "Выйти из голосового канала",
                tint = LorroliaColors.TextPrimary,
            )
        }
    }
}

/**
 * Corner radius used when the control row is drawn as a floating island.
 */
private val FloatingControlsIslandShape = RoundedCornerShape(32.dp)

// Loudspeaker toggle icon used by VoiceControls; the argument tells whether the loudspeaker is on.
private val VoiceControlsSpeakerIcon: @Composable (Boolean) -> Unit = { speakerOn ->
    Icon(
        imageVector = if (speakerOn) {
            Icons.AutoMirrored.Filled.VolumeUp
        } else {
            Icons.AutoMirrored.Filled.VolumeDown
        },
        contentDescription = if (speakerOn) {
            "Громкая связь включена"
        } else {
            "Включить громкую связь"
        },
        tint = LorroliaColors.TextPrimary
    )
}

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
        // Counts distinct user ids, so one user joined from two devices counts once. Example:
        // sessions of users a, a and b give 2.
        val participantCount = ui.participants.map { it.userId }.distinct().size
        val occupancy = voiceOccupancyLabel(participantCount, ui.room.userLimit)
        // A non-blank status text from the session wins. Otherwise each state gets a fixed label,
        // and Idle gets an empty one.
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
        VoiceHeader(
            topicTitle = title,
            groupTitle = subtitle,
            statusText = statusText,
            connection = ui.connection,
            onBack = onBack,
            occupancy = occupancy.takeIf { ui.connection == AdvancedVoiceConnectionUi.Connected },
            onOpenMenu = remember(ui, onJoin, onCancel) {
                {
                    if (ui.connection == AdvancedVoiceConnectionUi.Idle) onJoin() else onCancel()
                }
            },
            onDebugVideoDiag = remember { { headerExpanded.value = !headerExpanded.value } },
        )

        // The middle area depends on the connection. HandoffRequired shows a waiting text, Error a
        // retry panel, and Connecting, RequestingPermission and Leaving a spinner. Connected,
        // Reconnecting and Idle show the shares and participants. Each branch takes weight(1f), so
        // the notice, push-to-talk and controls stay at the bottom.
        when {
            ui.connection == AdvancedVoiceConnectionUi.HandoffRequired -> {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Ожидание выбора устройства…", color = LorroliaColors.TextSecondary)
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
                    Text(text = ui.errorMessage ?: "Не удалось подключиться", color = LorroliaColors.TextPrimary)
                    Spacer(Modifier.height(12.dp))
                    // The settings shortcut appears only when the error text mentions the
                    // microphone, compared case-insensitively.
                    if (ui.errorMessage?.contains("микрофон", ignoreCase = true) == true) {
                        TextButton(
                            onClick = remember(context) {
                                {
                                    // Opens this app's system details page, where the user can
                                    // grant the microphone by hand.
                                    context.startActivity(
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                            data = Uri.fromParts("package", context.packageName, null)
                                        },
                                    )
                                }
                            },
                        ) {
                            Text("Настройки")
                        }
                    }
                    // Retry goes back to the join callback. Close uses the leave callback rather
                    // than onBack, so it ends the session.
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
                        CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
                        Spacer(Modifier.height(12.dp))
                        Text(statusText, color = LorroliaColors.TextSecondary)
                    }
                }
            }

            else -> {
                if (screenShares.isNotEmpty()) {
                    // Picking a card watches that user's share and also pins their first session
                    // to the stage. The share stage takes priority, so the pin shows only after
                    // the share ends.
                    VoiceScreenShareCards(
                        participants = screenShares,
                        activeUserId = activeShare?.userId,
                        onSelect = remember(selectedShareId, ui.participants) {
                            { uid ->
                                selectedShareId.value = uid
                                // A user with no session in the list leaves the pin null.
                                pinnedUserId.value = ui.participants.firstOrNull { it.userId == uid }?.sessionKey
                            }
                        },
                    )
                }
                // Only one stage is drawn at a time: a watched share with a track wins over the
                // pinned webcam.
                if (activeShare?.track != null) {
                    ScreenShareStage(
                        displayName = activeShare.name,
                        track = activeShare.track,
                        onTap = remember { { shareSheetVisible.value = true } },
                    )
                } else if (focusedParticipant != null) {
                    WebcamStage(
                        participant = focusedParticipant,
                        localCameraFront = ui.localCameraFront,
                        onTap = remember(focusedParticipant) {
                            {
                                // Each tap flips the value between the focused user's id and null.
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
                    onOpenWebcamFullscreen = remember(selectedShareId, ui.participants) {
                        { uid: String ->
                            pinnedUserId.value = uid
                            // Pinning a user also selects their share. Shares are keyed by user id,
                            // so the session key is looked up first.
                            ui.participants.firstOrNull { it.sessionKey == uid }?.let { selectedShareId.value = it.userId }
                        }
                    },
                    onOpenMenu = remember {
                        { uid: String -> focusedUserId.value = uid }
                    },
                    imageLoader = imageLoader,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Present whenever the session has a notice; the OK button calls the caller's dismiss
        // action.
        ui.notice?.let { notice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(LorroliaColors.SurfaceElevated)
                    .padding(start = 14.dp, end = 4.dp)
                    .testTag("voice_notice"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = notice,
                    modifier = Modifier.weight(1f),
                    color = LorroliaColors.TextPrimary,
                    fontSize = 13.sp,
                )
                TextButton(onClick = onNoticeAction) {
                    Text("Ок")
                }
            }
        }
        if (ui.pttMode && pttEnabled) {
            val pttModifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .height(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (ui.pttHeld) {
                        Color(0xFF3DDC84).copy(alpha = 0.35f)
                    } else {
                        LorroliaColors.SurfaceElevated
                    },
                )
            Box(
                modifier = pttModifier
                    .pointerInput(Unit) {
                        // Reports held on press. The finally block reports release even if the
                        // gesture is cancelled or the box leaves composition mid-press, so the
                        // held state can't stay stuck.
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
                    color = LorroliaColors.TextPrimary,
                )
            }
        }
        // The enabled rule matches controlsEnabled in the parent. A null speakerOn hides the
        // speaker button.
        VoiceControls(
            muted = ui.muted,
            webcamOn = ui.webcamOn,
            screenSharing = ui.screenSharing,
            enabled = ui.connection == AdvancedVoiceConnectionUi.Connected ||
                ui.connection == AdvancedVoiceConnectionUi.Connecting ||
                ui.connection == AdvancedVoiceConnectionUi.Reconnecting,
            onToggleMute = onMuteClick,
            onToggleWebcam = onWebcamClick,
            onToggleScreenShare = onScreenShareClick,
            onLeave = onLeaveClick,
            speakerOn = ui.speakerOn,
            onToggleSpeaker = onSpeakerClick,
        )
    }
}

@Composable
private fun AdvancedVoiceLeaveChatDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside and Cancel both call onDismiss; only the confirm button calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.voice_leave_chat_confirm_title)) },
        text = { Text(stringResource(R.string.voice_leave_chat_confirm_message)) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.voice_leave_chat_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        }
    )
}

@Composable
private fun VoiceScreenShareFullscreenButton(
    share: VoiceScreenShareUi,
    modifier: Modifier = Modifier,
    onFullscreen: () -> Unit
) {
    // A 48dp minimum size keeps the target easy to tap, and the translucent black background keeps
    // the icon visible over video.
    IconButton(
        onClick = onFullscreen,
        modifier =
            modifier
                .defaultMinSize(48.dp, 48.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.55f))
                .testTag("voice_screen_fullscreen_open")
    ) {
        Icon(
            imageVector = Icons.Default.Fullscreen,
            contentDescription = stringResource(R.string.voice_screen_fullscreen)
        )
    }
}

/**
 * A positive limit gives "people из limit", and zero or a negative limit means no limit is shown.
 * Example: (3, 10) gives "3 из 10", and (3, 0) gives "3".
 */
fun voiceOccupancyLabel(people: Int, limit: Int): String =
    if (limit > 0) "$people из $limit" else people.toString()
