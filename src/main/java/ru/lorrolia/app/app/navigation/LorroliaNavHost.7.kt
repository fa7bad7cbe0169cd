/*
 * Shows one group chat, or one topic within it, for a navigation back stack entry. The destination
 * decodes the route, requires a signed-in user, then gets or creates a view model keyed by group
 * and topic, built from the route's hints and the application's services. The view model's state
 * flow drives the screen. User actions go back to the view model as method references, and
 * navigation actions go to the controller through remembered lambdas. The forwarding callback is
 * put on the view model on every composition, before the state is collected.
 */
package ru.lorrolia.app.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.data.realtime.GroupDialogsRealtimePatch
import ru.lorrolia.app.feature.dm.DmImageViewerState
import ru.lorrolia.app.feature.groupchat.GroupChatScreen
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

// Group chat destination: reads the chat route and its services from the application,
// creates the chat view model, and passes the screen its state and callbacks.
// Helpers used here are declared elsewhere in this file:
//   private fun onDialogsPatch(scope: AnimatedContentScope, application: LorroliaApplication, patch: GroupDialogsRealtimePatch)
//   private fun navigateBack(controller: NavHostController)
//   private fun navigateToTopic(controller: NavHostController, topicId: String)
//   private fun openGroupInfo(controller: NavHostController, chat: LorroliaDestination.GroupChat)
//   private fun onMessageAction(groupChatModel: GroupChatViewModel, messageId: String, index: Int)
//   private fun onImageViewer(groupChatModel: GroupChatViewModel, state: DmImageViewerState)
@Composable
private fun GroupChatDestination(
    user: AuthUser?,
    onSignedOut: () -> Unit,
    application: LorroliaApplication,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Decodes the typed route arguments stored in this back stack entry, so the chat's group,
    // topic and hint fields come from whatever the navigating screen passed in.
    val chat = entry.toRoute<LorroliaDestination.GroupChat>()
    // Without a user nothing is rendered. The early return leaves the composable before any view
    // model is created, so no chat work starts for a signed-out session.
    val authenticatedUser = user ?: run {
        // Keyed on Unit, the sign-out callback runs once when this branch enters composition, not
        // on every recomposition.
        LaunchedEffect(Unit) { onSignedOut() }
        return
    }
    // Treats a blank topic as no topic. For example, " t1 " becomes "t1", while "  " trims to ""
    // and becomes null, which selects the group's root chat.
    val topicId = chat.topicId.trim().takeIf(String::isNotEmpty)
    // The key gives each group and topic pair its own view model inside this entry's store. For
    // example, group "g7" with no topic gives "gc_g7_root", and topic "t1" gives "gc_g7_t1". The
    // factory is only used when no model exists yet for that key, so later recompositions reuse
    // the existing model and ignore the new arguments. Any exception thrown while reading one of
    // the wrapped application properties becomes null for that service.
    val groupChatModel: GroupChatViewModel = viewModel(
        key = "gc_${chat.groupId}_${topicId ?: "root"}",
        // Optional services fall back to null when the application cannot provide them.
        factory = GroupChatViewModel.Factory(
            groupId = chat.groupId,
            selfUserInternalId = authenticatedUser.userInternalId,
            fallbackTitle = chat.title,
            fallbackAvatarKey = chat.avatarKey.ifBlank { null },
            topicId = topicId,
            topicTitleHint = chat.topicTitle.ifBlank { null },
            groupTitleHint = chat.groupTitle.ifBlank { null },
            topicWriteModeHint = chat.topicWriteMode.ifBlank { null },
            groupChatRepository = application.groupChatRepository,
            mediaSendRepository = runCatching { application.groupChatMediaSendRepository }.getOrNull(),
            realtimeClient = runCatching { application.realtimeClient }.getOrNull(),
            activeChatTracker = application.activeChatTracker,
            authenticatedMediaRepository = runCatching { application.authenticatedMediaRepository }.getOrNull(),
            voiceRecorder = runCatching { application.voiceRecorder }.getOrNull(),
            voicePlaybackController = runCatching { application.voicePlaybackController }.getOrNull(),
            contentResolver = application.contentResolver,
            imageExportHelper = runCatching { application.imageExportHelper }.getOrNull(),
            onGroupDialogsPatch = remember(scope, application) {
                { patch: GroupDialogsRealtimePatch -> onDialogsPatch(scope, application, patch) }
            },
            rest = application.rest,
            onAuthExpired = onSignedOut,
        ),
    )
    // The forwarding callback sits on the view model rather than in the factory and is reassigned
    // on every composition. Remember keeps the same lambda instance while the application and user
    // are unchanged. A new user makes a new lambda that captures that user for the repository
    // call.
    groupChatModel.forwardToDirect = remember(application, authenticatedUser) {
        { messageId: String, recipientLogin: String ->
            application.groupChatRepository.forwardToDirect(authenticatedUser, messageId, recipientLogin)
        }
    }
    // Collection runs only while the lifecycle is at least started. Reading through the delegate
    // recomposes this function whenever the model emits new state.
    val state by groupChatModel.state.collectAsStateWithLifecycle()
    // Most callbacks are method references on the same view model. Navigation and helper callbacks
    // are remembered lambdas keyed on what they capture, so they keep one instance across
    // recompositions until the controller, chat or model changes. Both selfUserInternalId and
    // currentUserInternalId receive the same signed-in user's id.
    GroupChatScreen(
        uiState = state,
        imageLoader = application.imageLoader,
        selfUserInternalId = authenticatedUser.userInternalId,
        onBack = remember(controller) { { navigateBack(controller) } },
        rest = application.rest,
        onComposerChange = groupChatModel::onComposerChange,
        onReplySet = groupChatModel::setReplyTarget,
        onEditEnter = groupChatModel::beginEdit,
        onReplyClear = groupChatModel::clearReplyTarget,
        onEditSubmit = groupChatModel::submitEdit,
        onTopicSelected = remember(controller) { { targetTopicId: String -> navigateToTopic(controller, targetTopicId) } },
        onGroupInfo = remember(controller, chat) { { openGroupInfo(controller, chat) } },
        onSend = groupChatModel::send,
        onLoadOlder = groupChatModel::loadOlderMessages,
        onUseFreshSnapshot = groupChatModel::useFreshSnapshot,
        onMessageAction = remember(groupChatModel) { { messageId: String, index: Int -> onMessageAction(groupChatModel, messageId, index) } },
        onEditExit = groupChatModel::cancelEdit,
        onClearAttachments = groupChatModel::clearAttachments,
        onMessageActionsDismiss = groupChatModel::dismissMessageActions,
        onClearUserMessage = groupChatModel::clearChatMessage,
        onMessageLongPress = groupChatModel::onMessageLongPress,
        onAddAttachment = groupChatModel::addAttachment,
        groupId = chat.groupId,
        currentUserInternalId = authenticatedUser.userInternalId,
        onStartVoiceRecording = groupChatModel::startVoiceRecording,
        onUnlockVoiceRecording = groupChatModel::unlockVoiceRecording,
        onDiscardVoiceRecording = groupChatModel::discardVoiceRecording,
        onFinishVoiceRecording = groupChatModel::finishVoiceRecording,
        onHoldVoiceRecording = groupChatModel::holdVoiceRecording,
        onSetMediaPolicy = groupChatModel::setMediaStripPolicy,
        onRemoveAttachment = groupChatModel::removeAttachment,
        onRetryAttachment = groupChatModel::retryAttachment,
        onDecryptMedia = groupChatModel::decryptMedia,
        onOloGiftApplyToDirectChat = groupChatModel::applyOloGiftToDirectChat,
        onImageViewerMessageAction = groupChatModel::onImageViewerMessageAction,
        onImageViewerStateChange = remember(groupChatModel) { { viewerState: DmImageViewerState -> onImageViewer(groupChatModel, viewerState) } },
        onImageViewerDismiss = groupChatModel::dismissImageViewer,
        onImageViewerReportDismiss = groupChatModel::dismissImageViewerReport,
        onImageViewerEncryptionDismiss = groupChatModel::dismissImageViewerEncryption,
        onImageViewerFallbackAfterError = groupChatModel::useFallbackContentAfterImageViewerError,
        onImageViewerRotateRequest = groupChatModel::requestImageViewerRotate,
        onClearUiError = groupChatModel::clearChatError,
        onImageViewerReportSubmit = groupChatModel::submitViewerReportReason,
        onImageViewerSetViewerTain = groupChatModel::setImageViewerTain,
        onVideoViewerDismiss = groupChatModel::dismissVideoViewer,
        onVideoViewerRetry = groupChatModel::retryVideoViewer,
        onVideoSetViewerTain = groupChatModel::setVideoViewerTain,
        onVideoEncryptionDismiss = groupChatModel::dismissVideoEncryption,
        onVideoDownload = groupChatModel::downloadCurrentVideo,
        onVideoShowControls = groupChatModel::showVideoControls,
        onVideoHideControls = groupChatModel::hideVideoControls,
        onVideoPlaybackCompleted = groupChatModel::onVideoPlaybackCompleted,
        onMediaPreviewDismiss = groupChatModel::dismissMediaPreview,
        onVideoPendingSeek = groupChatModel::setVideoPendingSeek,
        onMediaPreviewSetStrip = groupChatModel::setPreparedMediaStrip,
        onMediaPreviewUpdateCaption = groupChatModel::updatePreparedMediaCaption,
    )
}
