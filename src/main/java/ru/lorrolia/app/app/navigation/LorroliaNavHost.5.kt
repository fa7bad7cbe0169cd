/*
 * Builds the navigation content for an advanced voice topic. The composable decodes the typed
 * route from the back stack entry and leaves the destination early when there is no user or no
 * realtime client. Otherwise it creates a keyed view model whose factory receives a remembered
 * session callback. The screen reads UI state from the model's state flow, collected with
 * lifecycle awareness. Its callbacks go back to model methods, or to helpers that also get the nav
 * controller. A disposable effect registered on first composition hands cleanup to the voice
 * session disposal helper.
 */
package ru.lorrolia.app.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicScreen
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

// Content of the advanced voice topic destination: reads the route, checks the signed-in user
// and the realtime client, then wires the screen to its view model.
@Suppress("LongMethod")
@Composable
private fun AdvancedVoiceTopicContent(
    user: AuthUser?,
    controller: NavHostController,
    application: LorroliaApplication,
    scope: AnimatedContentScope,
    onBack: () -> Unit,
    entry: NavBackStackEntry,
) {
    // The decoded route supplies the group id, topic id and the two titles used below.
    val topic = entry.toRoute<LorroliaDestination.AdvancedVoiceTopic>()
    if (user == null) {
        // Navigation runs inside an effect, not during composition. Returning right after it means
        // the screen is never composed for a signed-out user.
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // A missing or failing realtime client leaves the destination.
    val realtime = runCatching { application.realtimeClient }.getOrNull()
    if (realtime == null) {
        // Pops from an effect for the same reason, so the back stack changes outside composition.
        LaunchedEffect(Unit) { controller.popBackStack() }
        return
    }
    // The key joins group and topic, so group "g1" and topic "t7" give "adv_voice_g1_t7". Each
    // topic gets its own view model in the store, and coming back to the same topic reuses it.
    val sessionKey = "adv_voice_${topic.groupId}_${topic.topicId}"
    val voiceSessionHost = application.voiceSessionHost
    val onSessionAction = rememberSessionAction(
        application = application,
        topic = topic,
        user = user,
        client = realtime,
        scope = scope,
    )
    // Blank titles get fallbacks: the topic title uses a fixed label and the group title uses the
    // group id. The factory is rebuilt on every recomposition but only matters when no model
    // exists yet for the key.
    val factory =
        AdvancedVoiceTopicViewModel.Factory(
            host = voiceSessionHost,
            onSessionAction = onSessionAction,
            groupId = topic.groupId,
            topicId = topic.topicId,
            topicTitle = topic.topicTitle.ifBlank { "Голосовой канал" },
            groupTitle = topic.groupTitle.ifBlank { topic.groupId },
        )
    // A model already stored under sessionKey is returned as is, so later factory arguments are
    // ignored for it.
    val model = viewModel<AdvancedVoiceTopicViewModel>(key = sessionKey, factory = factory)

    // Keyed on Unit, so the effect registers once and its disposal runs only when this content
    // leaves composition.
    DisposableEffect(Unit) { disposeVoiceSessionEffect(application, this) }

    // Collection pauses while the lifecycle is below STARTED, and ui keeps the last value.
    val ui by model.ui.collectAsStateWithLifecycle()
    val topicTitle = model.topicTitle
    val groupTitle = model.groupTitle
    val imageLoader = application.imageLoader
    AdvancedVoiceTopicScreen(
        ui = ui,
        topicTitle = topicTitle,
        groupTitle = groupTitle,
        imageLoader = imageLoader,
        userInternalId = user.userInternalId,
        onBack = model::back,
        onJoinVoice = model::joinVoice,
        onSwitchVideo = model::switchVideo,
        onToggleMicrophone = { model.toggleMicrophone() },
        onToggleCamera = { model.toggleCamera(it) },
        onOpenCameraPicker = { topicActionA(model, controller) },
        onOpenPreview = { topicActionB(model, controller) },
        onLeave = model::leave,
        onToggleParticipantVideo = { topicActionC(model, controller) },
        onModerate = model::moderate,
        onStartStream = model::startStream,
        onFocusParticipant = { model.focusParticipant() },
        onAdminCommand = model::adminCommand,
        onRefreshSubscriptions = model::refreshSubscriptions,
        onRetryVideoPublication = model::retryVideoPublication,
        isSubscriptionDebugAllowed = user?.isPremium == true,
        hasSharedScreenQuality = model::toggleSharedScreenQuality,
        onOpenSharedScreenSettings = model::openSharedScreenSettings,
        onSetSharedScreenStereo = model::setSharedScreenStereo,
        onTogglePinParticipant = model::togglePinParticipant,
        onFitParticipant = model::fitParticipant,
        onParticipantContextAction = model::participantContextAction,
        onDismissParticipantAction = model::dismissParticipantAction,
        onReadError = model::readError,
        onDismissTransient = model::dismissTransient,
        onCloseStream = model::closeStream,
    )
}

/**
 * Returns a lambda that delays voiceSessionAction until it is called. It is remembered on all five
 * inputs, so recompositions reuse one instance until one of them changes.
 */
@Composable
private fun rememberSessionAction(
    application: LorroliaApplication,
    topic: LorroliaDestination.AdvancedVoiceTopic,
    user: AuthUser,
    client: LorroliaRealtimeClient,
    scope: AnimatedContentScope,
): () -> Unit =
    remember(application, topic, user, client, scope) {
        {
            voiceSessionAction(application, topic, user, client, scope)
        }
    }
