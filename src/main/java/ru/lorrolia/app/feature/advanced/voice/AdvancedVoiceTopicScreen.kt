package ru.lorrolia.app.feature.advanced.voice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil3.ImageLoader
import ru.lorrolia.app.R
import ru.lorrolia.app.data.realtime.VoiceRoomPermissions
import ru.lorrolia.app.feature.auth.components.AuthScreenBackground

private val ParticipantCardShape = RoundedCornerShape(VoiceCameraTileUi.ParticipantTileCornerRadius)
private val FloatingControlsIslandShape = RoundedCornerShape(32.dp)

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
    onSetPeerVolume: (sessionKey: String, percent: Int) -> Unit = { _, _ -> },
    onModerate: (action: String, targetUserId: String) -> Unit = { _, _ -> },
    onDismissNotice: () -> Unit = {},
    onShowNotice: (String) -> Unit = {},
    onRetryJoin: () -> Unit = {},
    onSaveRoomSettings: suspend (title: String, userLimit: Int, permissions: VoiceRoomPermissions) -> String? = { _, _, _ -> null },
    onWatchShare: (userId: String?) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Saveable, so the watched share survives configuration changes. The other selections and
    // dialog flags start fresh.
    var watchedShareUserId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedMemberSessionKey by remember { mutableStateOf<String?>(null) }
    var showRoomMenu by remember { mutableStateOf(false) }
    var showRoomSettings by remember { mutableStateOf(false) }
    var showBansDialog by remember { mutableStateOf(false) }
    var showShareQualityDialog by remember { mutableStateOf(false) }
    // Recomputed when participants or the account change, since the list is built relative to
    // accountId.
    val screenShareCards = remember(ui.participants, accountId) {
        ui.participants.voiceScreenShares(accountId)
    }
    // Resolves to null as soon as the watched user stops sharing, even though watchedShareUserId
    // still holds their id. The fullscreen dialog and onWatchShare both follow this resolved
    // value.
    val watchedShare = screenShareCards.firstOrNull { it.userId == watchedShareUserId }
    // Only remote shares are subscribed to; the local share is never watched.
    val watchedRemoteShareUserId = watchedShare?.takeIf { !it.isLocal }?.userId
    // Re-runs whenever the watched remote share or the room changes. It passes null once that
    // share ends, turns local, or is deselected, so the subscription follows what the screen
    // actually shows.
    LaunchedEffect(watchedRemoteShareUserId, ui.chatId, ui.topicId) {
        onWatchShare(watchedRemoteShareUserId)
    }
    val roomTitle = ui.room.title ?: topicTitle
    var permissionAsked by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermissionResult(granted)
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) onToggleWebcam()
    }
    val screenShareLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        // A denied or cancelled projection consent, or a missing result Intent, leaves sharing off
        // with no notice.
        if (result.resultCode == Activity.RESULT_OK && data != null) onToggleScreenShare(data)
    }
    var showShareFullscreen by remember { mutableStateOf(false) }
    // Two levels of enlargement: the stage is an inline 16:9 card above the grid, and fullscreen
    // replaces the whole screen.
    var fullscreenWebcamSessionKey by remember { mutableStateOf<String?>(null) }
    var stageWebcamSessionKey by remember { mutableStateOf<String?>(null) }
    // The set of session keys whose card may show camera video. Both the stage and fullscreen keys
    // are validated against it.
    val webcamKeysWithVideo = remember(ui.participants) {
        ui.participants
            .filter {
                VoiceCameraTileUi.shouldShowFullCardVideo(it.webcamOn, it.webcamVideoTrack != null, it.screenSharing)
            }
            .map { it.sessionKey }
            .toSet()
    }
    // Drops the stage key once that participant's full-card video is no longer available, so a
    // returning video does not reopen the stage by itself.
    LaunchedEffect(stageWebcamSessionKey, webcamKeysWithVideo) {
        if (!VoiceCameraTileUi.shouldKeepWebcamFullscreen(stageWebcamSessionKey, webcamKeysWithVideo)) {
            stageWebcamSessionKey = null
        }
    }
    // Also checks webcamKeysWithVideo, so the stage hides as soon as the video stops, without
    // waiting for the effect above to clear the key.
    val stageParticipant = ui.participants.firstOrNull {
        it.sessionKey == stageWebcamSessionKey && it.sessionKey in webcamKeysWithVideo
    }
    // Same rule as the stage: leaving fullscreen happens automatically when the participant's
    // camera video goes away.
    LaunchedEffect(fullscreenWebcamSessionKey, webcamKeysWithVideo) {
        if (!VoiceCameraTileUi.shouldKeepWebcamFullscreen(fullscreenWebcamSessionKey, webcamKeysWithVideo)) {
            fullscreenWebcamSessionKey = null
        }
    }
    val fullscreenParticipant = ui.participants.firstOrNull {
        it.sessionKey == fullscreenWebcamSessionKey &&
            VoiceCameraTileUi.shouldShowFullCardVideo(it.webcamOn, it.webcamVideoTrack != null, it.screenSharing)
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    // Runs once each time the screen enters composition. The notification prompt only exists from
    // API 33 (TIRAMISU), and its result is ignored.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // launch can throw if no activity handles the request, and notification permission is
            // optional, so a failure is swallowed.
            runCatching { notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // An existing grant is reported straight away, without a prompt and without marking
            // the request.
            onPermissionResult(true)
        } else if (!permissionAsked) {
            // Ask for the microphone only once per screen.
            permissionAsked = true
            // Marked before launching, so the caller knows a request is in flight before the
            // result callback fires.
            onRequestPermissionMarked()
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Back closes the innermost layer first: webcam fullscreen, then share fullscreen, then a
    // pending handoff, which is cancelled. Only after that does back leave the screen.
    BackHandler {
        when {
            fullscreenWebcamSessionKey != null -> fullscreenWebcamSessionKey = null
            showShareFullscreen -> showShareFullscreen = false
            ui.connection == AdvancedVoiceConnectionUi.HandoffRequired || ui.handoffPending -> onCancelHandoff()
            else -> onBack()
        }
    }
    // Shown while either the connection state or the pending flag asks for handoff. Dismissing
    // counts as cancel, and cancel defaults to onBack.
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
    val cameraUserMessage = ui.cameraUserMessage
    // Null or blank messages produce no dialog.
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
    // Turning the camera off never needs permission. When turning it on without a grant, the
    // permission launcher's callback toggles the webcam only if access is granted.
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
    // Stopping passes an empty Intent. Only starting needs real projection data, and that data
    // comes from the consent screen after the quality dialog.
    val onScreenShareToggle: () -> Unit = {
        if (ui.screenSharing) {
            onToggleScreenShare(Intent())
        } else {
            showShareQualityDialog = true
        }
    }
    val startScreenCapture: () -> Unit = {
        val projectionManager = context.getSystemService(MediaProjectionManager::class.java)
        runCatching { screenShareLauncher.launch(projectionManager.createScreenCaptureIntent()) }
            .onFailure { onShowNotice(it.message.orEmpty()) }
    }
    // Leave stays usable in every state. The other call controls need a live or in-progress
    // connection. Otherwise the header shows Retry instead.
    val controlsEnabled = ui.connection == AdvancedVoiceConnectionUi.Connected ||
        ui.connection == AdvancedVoiceConnectionUi.Connecting ||
        ui.connection == AdvancedVoiceConnectionUi.Reconnecting
    val webcamFullscreen = fullscreenParticipant != null
    // Called on every composition with the current flag, so the system bars follow entering and
    // leaving webcam fullscreen.
    VoiceWebcamFullscreenSystemBars(webcamFullscreen)
    // Webcam fullscreen replaces the whole screen. While it is active, the share dialog, member
    // sheet, room menu and other dialogs in the else branch are not composed.
    if (webcamFullscreen) {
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
            Box(modifier = modifier.fillMaxSize().testTag("advanced_voice_topic_screen")) {
                Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = roomTitle,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                text = groupTitle,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Retry appears only when the controls are disabled, that is, when the
                        // connection is not Connected, Connecting or Reconnecting.
                        if (!controlsEnabled) {
                            IconButton(onClick = onRetryJoin) {
                                Icon(Icons.Filled.Refresh, contentDescription = null)
                            }
                        }
                        IconButton(onClick = { showRoomMenu = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = null)
                        }
                    }
                    if (screenShareCards.isNotEmpty()) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Tapping a card both selects it for watching and opens fullscreen.
                            // The raised elevation marks the currently watched share.
                            screenShareCards.forEach { share ->
                                Surface(
                                    onClick = {
                                        watchedShareUserId = share.userId
                                        showShareFullscreen = true
                                    },
                                    shape = ParticipantCardShape,
                                    tonalElevation = if (share.userId == watchedShareUserId) 4.dp else 1.dp,
                                ) {
                                    Icon(
                                        Icons.Filled.Share,
                                        contentDescription = null,
                                        modifier = Modifier.padding(12.dp),
                                    )
                                }
                            }
                        }
                    }
                    // Tapping the stage promotes it to true fullscreen. The close button only
                    // removes the stage.
                    stageParticipant?.let { participant ->
                        Surface(
                            onClick = { fullscreenWebcamSessionKey = participant.sessionKey },
                            shape = ParticipantCardShape,
                            modifier = Modifier.fillMaxWidth().padding(12.dp).aspectRatio(16f / 9f),
                        ) {
                            Box {
                                Icon(
                                    Icons.Filled.Person,
                                    contentDescription = null,
                                    modifier = Modifier.align(Alignment.Center),
                                )
                                IconButton(
                                    onClick = { stageWebcamSessionKey = null },
                                    modifier = Modifier.align(Alignment.TopEnd),
                                ) {
                                    Icon(Icons.Filled.Close, contentDescription = null)
                                }
                            }
                        }
                    }
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keyed by sessionKey so tiles keep their state when participants join or
                        // leave. A tap stages a tile that has video and opens the member sheet
                        // otherwise.
                        items(ui.participants, key = { it.sessionKey }) { participant ->
                            Surface(
                                onClick = {
                                    if (VoiceCameraTileUi.shouldShowFullCardVideo(
                                            participant.webcamOn,
                                            participant.webcamVideoTrack != null,
                                            participant.screenSharing,
                                        )
                                    ) {
                                        stageWebcamSessionKey = participant.sessionKey
                                    } else {
                                        selectedMemberSessionKey = participant.sessionKey
                                    }
                                },
                                shape = ParticipantCardShape,
                                modifier = Modifier.aspectRatio(1f),
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Icon(Icons.Filled.Person, contentDescription = null)
                                }
                            }
                        }
                    }
                    Surface(
                        shape = FloatingControlsIslandShape,
                        tonalElevation = 3.dp,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .navigationBarsPadding()
                            .padding(bottom = 16.dp),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            IconButton(onClick = onToggleMute, enabled = controlsEnabled) {
                                Icon(
                                    Icons.Filled.Call,
                                    contentDescription = null,
                                    tint = if (ui.muted) MaterialTheme.colorScheme.error else LocalContentColor.current,
                                )
                            }
                            IconButton(onClick = onWebcamToggle, enabled = controlsEnabled) {
                                Icon(Icons.Filled.Face, contentDescription = null)
                            }
                            IconButton(onClick = onScreenShareToggle, enabled = controlsEnabled) {
                                Icon(Icons.Filled.Share, contentDescription = null)
                            }
                            IconButton(onClick = onToggleSpeaker, enabled = controlsEnabled) {
                                Icon(Icons.Filled.Notifications, contentDescription = null)
                            }
                            IconButton(onClick = onLeave) {
                                Icon(
                                    Icons.Filled.Close,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Opens only after the watched share has delivered a track. Until then showShareFullscreen
        // can be true with nothing on screen.
        if (showShareFullscreen && watchedShare?.track != null) {
            Dialog(
                onDismissRequest = { showShareFullscreen = false },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                    IconButton(
                        onClick = { showShareFullscreen = false },
                        modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding(),
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
                    }
                }
            }
        }
        // If the selected member has left the room, the selection is cleared instead of showing a
        // sheet for a stale participant.
        selectedMemberSessionKey?.let { memberKey ->
            val member = ui.participants.firstOrNull { it.sessionKey == memberKey }
            if (member == null) {
                selectedMemberSessionKey = null
            } else {
                VoiceMemberSheet(
                    member,
                    ui,
                    { selectedMemberSessionKey = null },
                    { percent -> onSetPeerVolume(member.sessionKey, percent) },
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
        if (showShareQualityDialog) {
            ShareQualityDialog(
                isPremiumAccount,
                { showShareQualityDialog = false },
                {
                    // The quality dialog closes before the system consent screen is launched.
                    showShareQualityDialog = false
                    startScreenCapture()
                },
            )
        }
        if (showBansDialog) {
            VoiceRoomBansDialog(onLoadRoomBans, onLiftRoomBan, { showBansDialog = false })
        }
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
