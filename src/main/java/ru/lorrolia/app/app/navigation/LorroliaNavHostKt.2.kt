/*
 * Builds the navigation destination for a one-to-one chat. It reads the peer from the typed route
 * on the back stack entry, builds a DmChatViewModel from services held by the application object,
 * and renders DmChatScreen with the view model's collected state. Most screen callbacks go
 * straight to the view model, while the back, gallery and voice-picker actions go through the
 * NavHostController. Microphone permission is checked or requested here, and once it is granted
 * the voice recorder is prepared for the current peer. Several services are read through
 * runCatching, so a getter that throws passes null instead of failing composition.
 */
package ru.lorrolia.app.app.navigation

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.feature.dm.DmChatScreen
import ru.lorrolia.app.feature.dm.DmChatViewModel

/** Chat screen for a single DM conversation; leaves via [onClose] when nobody is signed in. */
@Composable
private fun dmChatDestination(
    user: AuthUser?,
    onClose: () -> Unit,
    app: LorroliaApplication,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The route is decoded before the signed-in check, so peerId, peerTitle and peerAvatarKey come
    // from the DmChat arguments stored on this back stack entry.
    val dest = backStackEntry.toRoute<LorroliaDestination.DmChat>()
    if (user == null) {
        // LaunchedEffect(Unit) runs onClose once, after this composition, instead of calling it
        // during composition itself; the early return means no view model or permission launcher
        // is created for a signed-out user.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // viewModel() returns the instance already held by the current ViewModelStoreOwner and uses
    // the factory only when none exists, so later recompositions keep the first peer and user
    // values. A blank avatar key such as "" or "  " becomes null through ifBlank.
    val dmChatViewModel: DmChatViewModel =
        viewModel(
            factory =
                DmChatViewModel.Factory(
                    peerId = dest.peerId,
                    selfUserId = user.userInternalId,
                    peerTitle = dest.peerTitle,
                    peerAvatarKey = dest.peerAvatarKey.ifBlank { null },
                    rest = app.rest,
                    dmRepository = app.dmRepository,
                    e2eeRepository = app.e2eeRepository,
                    onClose = onClose,
                    e2eeMediaRepository = app.e2eeMediaRepository,
                    imageExportHelper = app.imageExportHelper,
                    dmSendRepository = runCatching { app.dmSendRepository }.getOrNull(),
                    dmMediaSendRepository = runCatching { app.dmMediaSendRepository }.getOrNull(),
                    contentResolver = app.contentResolver,
                    accountLevel = user.level,
                    isPremiumAccount = user.isPremium,
                    realtimeClient = runCatching { app.realtimeClient }.getOrNull(),
                    activeChatTracker = app.activeChatTracker,
                    voiceRecorder = runCatching { app.voiceRecorder }.getOrNull(),
                    voicePlaybackController = runCatching { app.voicePlaybackController }.getOrNull(),
                    voiceTempStore = runCatching { app.voiceRecordingTempStore }.getOrNull(),
                    onDiagnostic = remember {
                        { tag: String, message: String, detail: String ->
                            Log.w(tag, "$message: $detail")
                        }
                    },
                ),
        )
    // The flow is collected only while the lifecycle is at least STARTED, and each new state value
    // recomposes the screen.
    val chatState by dmChatViewModel.state.collectAsStateWithLifecycle()
    // Runs once the microphone permission is available.
    val wireDmVoiceRecording: () -> Unit =
        remember(app, user, dest) {
            {
                // Voice preparation needs both saved REST credentials and a non-blank internal
                // user id; if either is missing, the lambda does nothing. Because remember is
                // keyed on app, user and dest, the lambda is rebuilt whenever one of them changes,
                // so it always captures the current peerId.
                val inRealChat = app.rest.hasSavedCredentials() && user.userInternalId.isNotBlank()
                if (inRealChat) {
                    // If reading voiceRecorder throws, runCatching gives null and the safe call
                    // skips prepare.
                    runCatching { app.voiceRecorder }.getOrNull()?.prepare(dest.peerId)
                }
            }
        }
    // The launcher is registered on every composition that gets past the early return. Its
    // callback receives only the granted flag, and a denial leaves the recorder unprepared with
    // nothing shown from here.
    val micPermissionLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
        ) { granted: Boolean ->
            if (granted) {
                // This is the only path from the permission prompt into recorder preparation.
                wireDmVoiceRecording()
            }
        }
    // Most callbacks are method references bound to this view model instance. onOpenLevel2Image
    // and onOpenLevel2File are wrapped in lambdas that forward their arguments unchanged.
    DmChatScreen(
        state = chatState,
        imageLoader = app.imageLoader,
        lorroliaRestForPrivateFiles = app.rest,
        onBack = { navController.popBackStack() },
        onOpenGallery = {
            navController.navigate(LorroliaDestination.DmGallery(dest.peerId))
        },
        onRequestMicPermission = {
            if (ContextCompat.checkSelfPermission(
                    app,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // When RECORD_AUDIO is already granted, the recorder is prepared at once without
                // showing the system prompt.
                wireDmVoiceRecording()
            } else {
                // Otherwise the system permission dialog opens, and its result arrives
                // asynchronously in the launcher callback above rather than here.
                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        onComposerChange = dmChatViewModel::onComposerChange,
        onSend = dmChatViewModel::send,
        onSendLevel2File = dmChatViewModel::sendLevel2File,
        onRetry = dmChatViewModel::retry,
        onWaitThenRetry = dmChatViewModel::waitThenRetry,
        onCancelOutbound = dmChatViewModel::cancelOutbound,
        onRemoveOutbound = dmChatViewModel::removeOutbound,
        onCancelLevel2Transfer = dmChatViewModel::cancelLevel2Transfer,
        onToggleLevel2Pause = dmChatViewModel::toggleLevel2Pause,
        onOpenLevel2Image = { attachmentId, index ->
            dmChatViewModel.onOpenLevel2Image(attachmentId, index)
        },
        onSaveLevel2ImageToGallery = dmChatViewModel::saveLevel2ImageToGallery,
        onDismissLevel2Image = dmChatViewModel::dismissLevel2Image,
        onOpenLevel2File = { attachmentId -> dmChatViewModel.onOpenLevel2File(attachmentId) },
        onSaveLevel2FileToDownloads = dmChatViewModel::saveLevel2FileToDownloads,
        onShareLevel2File = dmChatViewModel::shareLevel2File,
        onDismissLevel2File = dmChatViewModel::dismissLevel2File,
        onLoadOlder = dmChatViewModel::loadOlder,
        onDismissError = dmChatViewModel::dismissError,
        onStartVoiceRecording = dmChatViewModel::startVoiceRecording,
        onStopVoiceRecording = dmChatViewModel::stopVoiceRecording,
        onCancelVoiceRecording = dmChatViewModel::cancelVoiceRecording,
        onSendVoiceRecording = dmChatViewModel::sendVoiceRecording,
        onOpenSavedVoiceRecordingPicker = {
            navController.navigate(LorroliaDestination.VoicePicker)
        },
        onPlayVoiceMessage = dmChatViewModel::playVoiceMessage,
        onSeekVoiceMessage = dmChatViewModel::seekVoiceMessage,
        onPauseVoicePlayback = dmChatViewModel::pauseVoicePlayback,
        onResumeVoicePlayback = dmChatViewModel::resumeVoicePlayback,
        onStopVoicePlayback = dmChatViewModel::stopVoicePlayback,
        onLoadSavedVoiceRecordings = dmChatViewModel::loadSavedVoiceRecordings,
        onSendSavedVoiceRecording = dmChatViewModel::sendSavedVoiceRecording,
        onRenameSavedVoiceRecording = dmChatViewModel::renameSavedVoiceRecording,
        onDeleteSavedVoiceRecording = dmChatViewModel::deleteSavedVoiceRecording,
        onSaveVoiceRecording = dmChatViewModel::saveVoiceRecording,
        onOpenSavedGif = dmChatViewModel::sendSavedGif,
        onLoadSavedGifs = dmChatViewModel::loadSavedGifs,
        onDismissSavedGifs = dmChatViewModel::dismissSavedGifs,
        onDeleteSavedGif = dmChatViewModel::deleteSavedGif,
        onOpenEmojiPanel = dmChatViewModel::openEmojiPanel,
        onCloseEmojiPanel = dmChatViewModel::closeEmojiPanel,
        onInsertEmoji = dmChatViewModel::insertEmoji,
        onOpenAttachmentMenu = dmChatViewModel::openAttachmentMenu,
        onCloseAttachmentMenu = dmChatViewModel::closeAttachmentMenu,
        onClearSelection = dmChatViewModel::clearSelection,
        onDeleteSelected = dmChatViewModel::deleteSelected,
        onCopySelected = dmChatViewModel::copySelected,
        onReplyToSelected = dmChatViewModel::replyToSelected,
        onToggleSelection = dmChatViewModel::toggleSelection,
        onReact = dmChatViewModel::react,
        onEditMessage = dmChatViewModel::editMessage,
    )
}
