/*
 * Builds a Compose voice call screen whose main composable keeps all of its overlay state locally:
 * the side people panel, a participant sheet, a toolbar action sheet, a leave dialog, an overflow
 * menu and a fullscreen screen-share dialog. User events are passed to the caller through lambdas.
 * Toggles send the negation of the current session value, so callers receive the requested state
 * rather than a toggle signal. The people rail is drawn inside a full-size shell surface, and a
 * fullscreen button is added only while a screen share exists. Smaller helpers render the action
 * sheet, the leave confirmation and an occupancy label.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.webrtc.RendererCommon
import ru.lorrolia.app.R

/**
 * Holds no call state of its own beyond overlay flags and selections kept with remember. All
 * session data is read from ui on each recomposition, so every callback sees the current values.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun AdvancedVoiceTopicScreen(
    ui: AdvancedVoiceTopicUi,
    onMuteChanged: (Boolean) -> Unit,
    onCameraChanged: (Boolean) -> Unit,
    onScreenShareChanged: (Boolean) -> Unit,
    onPrivacyChanged: (Boolean) -> Unit,
    onLeave: () -> Unit,
    onClose: (() -> Unit)?,
    onReconnect: () -> Unit = {},
    onOpenChannelContact: () -> Unit = {},
    onParticipantVolumeChanged: (String, Int) -> Unit = { _, _ -> },
    onParticipantInput: (String, String) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Drives both the rail's expanded flag (through sideExpanded) and the BackHandler, so back
    // collapses the panel while it is open.
    var openPanel by remember { mutableStateOf(false) }
    var openToolbarActionSheet by remember { mutableStateOf(false) }
    var openOverflowMenu by remember { mutableStateOf(false) }
    var openLeaveChatDialog by remember { mutableStateOf(false) }
    var openFullscreen by remember { mutableStateOf(false) }
    // Key of the stream currently opened from the rail, or null when none is open. A long click or
    // onStreamHide clears it.
    var activeSessionKey by remember { mutableStateOf<String?>(null) }
    var selectedUserId by remember { mutableStateOf<String?>(null) }
    // User id whose participant sheet is open. The sheet is shown only while a participant with
    // this id is in ui.session.participants.
    var menuParticipantId by remember { mutableStateOf<String?>(null) }
    // Set either by the rail's session selection or by the sheet's watch-stream action. Both paths
    // write the same key, and onParticipantSessionDismissed clears it.
    var selectedSessionKey by remember { mutableStateOf<String?>(null) }
    val sideExpanded = openPanel
    val peopleTitle = ui.channelPeopleTitle
    val peopleSearchPlaceholder = ui.channelPeopleSearchPlaceholder
    val screenShare = ui.session.screenShare
    // Wrapped in a lambda that captures the state above. It is composed inside the shell's content
    // slot, so it recomposes whenever any of those values change.
    val panelContent =
        @Composable {
            ClassicVoicePeopleRail(
                session = ui.session,
                channelTitle = ui.title,
                topicTitle = ui.joinedTopicTitle,
                avatarUrl = ui.channelAvatarUrl,
                expanded = sideExpanded,
                onParticipantVolumeChanged = onParticipantVolumeChanged,
                peopleTitle = peopleTitle,
                peopleSearchPlaceholder = peopleSearchPlaceholder,
                onParticipantMenu = { menuParticipantId = it },
                activeSessionKey = activeSessionKey,
                selectedSessionKey = selectedSessionKey,
                onParticipantInput = onParticipantInput,
                onParticipantClick = { key ->
                    // Tapping the active stream again closes it; another one replaces it and drops the selection
                    if (activeSessionKey == key) {
                        activeSessionKey = null
                    } else {
                        activeSessionKey = key
                        selectedUserId = null
                    }
                },
                onParticipantLongClick = { userId ->
                    selectedUserId = userId
                    activeSessionKey = null
                },
                onStreamHide = { activeSessionKey = null },
                onParticipantSessionSelected = { participant ->
                    selectedSessionKey = participant.sessionKey
                },
                onParticipantSessionDismissed = { selectedSessionKey = null },
                modifier = Modifier.width(288.dp).fillMaxHeight()
            )
        }
    // The shell provides the full-size surface and the weighted content box. The rail and the
    // optional fullscreen button are placed in that box.
    AdvancedVoiceClassicCallShell(
        ui = ui,
        modifier = modifier,
        sideExpanded = sideExpanded
    ) {
        panelContent()
        // The fullscreen button exists only while a share is present, so openFullscreen can only
        // become true while screenShare is non-null.
        if (screenShare != null) {
            VoiceScreenShareFullscreenButton(
                share = screenShare,
                onFullscreen = { openFullscreen = true }
            )
        }
    }
    // Keyed on screenShare, so it reruns each time the share object changes. The reset keeps a
    // later share from opening straight into fullscreen because of a stale true flag.
    LaunchedEffect(screenShare) {
        if (screenShare == null) openFullscreen = false
    }
    // Both conditions are needed. When the share ends the dialog closes and openFullscreen is
    // reset.
    if (openFullscreen && screenShare != null) {
        Dialog(onDismissRequest = { openFullscreen = false }) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.TopStart
            ) {
                // Draws the same share track over a black background. The renderer key is constant
                // and isVisible is forced true, since this block is composed only while the dialog
                // is shown.
                VoiceVideoRendererBound(
                    track = screenShare.track,
                    isLocal = false,
                    modifier = Modifier.fillMaxSize(),
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                    videoPresentation = VoiceCameraTileUi.VideoPresentation.Contain,
                    rendererKey = "screen-fullscreen",
                    isVisible = true
                )
                // Placed top end, below the status bar inset. It has a 55% black circle so the
                // exit icon stays visible over bright video.
                IconButton(
                    onClick = { openFullscreen = false },
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .statusBarsPadding()
                            .padding(8.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.55f))
                            .testTag("voice_screen_fullscreen_close")
                ) {
                    Icon(
                        imageVector = Icons.Default.FullscreenExit,
                        contentDescription = stringResource(R.string.voice_screen_exit_fullscreen)
                    )
                }
            }
        }
    }
    // Resolved by user id on every recomposition. If that user leaves, the lookup yields null and
    // the sheet disappears, but menuParticipantId keeps its value, so the sheet shows again if the
    // same id returns.
    val menuParticipant = ui.session.participants.firstOrNull { it.userId == menuParticipantId }
    if (menuParticipant != null) {
        // Each callback is bound to this participant's userId or sessionKey. Volume and input go
        // through the same callbacks the rail uses.
        AdvancedVoiceParticipantSheet(
            participant = menuParticipant,
            onDismiss = { menuParticipantId = null },
            onVolumeChanged = { onParticipantVolumeChanged(menuParticipant.userId, it) },
            onOpenProfile = { selectedUserId = menuParticipant.userId },
            onWatchStream = { selectedSessionKey = menuParticipant.sessionKey },
            onInput = { onParticipantInput(menuParticipant.userId, it) }
        )
    }
    // Enabled only while the panel is open, so other back handling applies the rest of the time.
    BackHandler(enabled = openPanel) { openPanel = false }
    // Both conditions are checked. With an empty action list the flag can be true while nothing is
    // drawn.
    if (openToolbarActionSheet && ui.toolbarActions.isNotEmpty()) {
        AdvancedVoiceToolbarActionSheet(
            actions = ui.toolbarActions,
            onDismiss = { openToolbarActionSheet = false }
        )
    }
    // Confirm hides the dialog before calling onLeave, so the dialog is already closed if onLeave
    // removes this screen.
    if (openLeaveChatDialog) {
        AdvancedVoiceLeaveChatDialog(
            onDismiss = { openLeaveChatDialog = false },
            onConfirm = {
                openLeaveChatDialog = false
                onLeave()
            }
        )
    }
    // connected is true only for the Connected state, and camera and screen-share control are
    // passed as disabled. The toggles send the inverted session value, for example
    // microphoneEnabled true becomes onMuteChanged(false). App settings opens this package's
    // details page through a package: URI built from context.packageName.
    VoiceToolsStripWithOverflow(
        state = VoiceQuickStripUiModel(
            connected = ui.session.connection == AdvancedVoiceConnectionUi.Connected,
            microphoneEnabled = ui.session.microphoneEnabled,
            cameraEnabled = ui.session.cameraEnabled,
            screenShareEnabled = ui.session.screenShareEnabled,
            allowCameraControl = false,
            allowScreenShareControl = false
        ),
        topicTitle = ui.joinedTopicTitle ?: ui.title,
        onMicToggle = { onMuteChanged(!ui.session.microphoneEnabled) },
        onCameraToggle = {
            onCameraChanged(!ui.session.cameraEnabled)
        },
        onScreenShareToggle = {
            onScreenShareChanged(!ui.session.screenShareEnabled)
        },
        onConnectionAction = {
            if (ui.session.connection == AdvancedVoiceConnectionUi.HandoffRequired) {
                // HandoffRequired is the only state routed to the channel contact action.
                onOpenChannelContact()
            } else {
                // Every other connection state, Connected included, goes to onReconnect.
                onReconnect()
            }
        },
        onChannelMenuClick = { openPanel = true },
        onOpenAppSettings = {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null)
                )
            )
        },
        onMoreActions = { openToolbarActionSheet = true },
        overflowExpanded = openOverflowMenu,
        onOverflowClick = { openOverflowMenu = true },
        onOverflowDismiss = { openOverflowMenu = false }
    )
}

/**
 * Lists every toolbar action in order as a clickable row, tagged with the action's own testTag.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun AdvancedVoiceToolbarActionSheet(
    actions: List<AdvancedVoiceToolbarActionUi>,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("voice_more_actions_sheet")
    ) {
        actions.forEach { action ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The action runs before the sheet is dismissed. Both happen on the
                            // same tap, so the sheet closes even when the action opens something
                            // else.
                            action.onClick()
                            onDismiss()
                        }.testTag(action.testTag)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description is null because the text label in the same row already
                // describes the action.
                Icon(imageVector = action.icon, contentDescription = null)
                Spacer(Modifier.width(12.dp))
                Text(text = stringResource(action.labelRes), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/**
 * Stateless confirmation dialog. The caller owns visibility, and both the outside tap and the
 * cancel button go to onDismiss.
 */
@Composable
private fun AdvancedVoiceLeaveChatDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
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

/**
 * Fills the given modifier's area with a surface. The content gets all the vertical space left
 * after an optional top spacer and contentBottomPadding, which defaults to 0.dp.
 */
@Composable
private fun AdvancedVoiceClassicCallShell(
    ui: AdvancedVoiceTopicUi,
    modifier: Modifier = Modifier,
    sideExpanded: Boolean = false,
    contentBottomPadding: Dp = 0.dp,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                Row(Modifier.fillMaxSize()) {
                    Column(Modifier.fillMaxSize()) {
                        // Adds a 48.dp top gap only when the panel is expanded in landscape. In
                        // every other case the content starts at the top.
                        if (sideExpanded && ui.isLandscape) {
                            Spacer(Modifier.height(48.dp))
                        }
                        Box(
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .padding(bottom = contentBottomPadding)
                        ) {
                            content()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Circular translucent button that only reports taps through onFullscreen. The caller decides what
 * fullscreen shows.
 */
@Composable
private fun VoiceScreenShareFullscreenButton(
    share: VoiceScreenShareUi,
    modifier: Modifier = Modifier,
    onFullscreen: () -> Unit
) {
    // defaultMinSize keeps the touch target at 48.dp square or larger, even if the modifier passed
    // in would make it smaller.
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
 * With a positive limit it shows the count against the limit, for example people 3 and limit 10
 * give "3 из 10". A limit of 0 or below shows just the count, for example "3".
 */
fun voiceOccupancyLabel(people: Int, limit: Int): String =
    if (limit > 0) "$people из $limit" else people.toString()
