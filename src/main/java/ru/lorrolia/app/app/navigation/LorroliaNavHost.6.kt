package ru.lorrolia.app.app.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.navigation.NavHostController
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceSessionManager
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

// This file shows part of the navigation host's top-level functions. This part builds the
// advanced voice session for a topic, marks the room screen visible while it is shown, and handles the
// leave, back and handoff-cancel actions that return to the previous screen.

private fun createAdvancedVoiceSessionManager(
    application: LorroliaApplication,
    topic: LorroliaDestination.AdvancedVoiceTopic,
    user: AuthUser,
    client: LorroliaRealtimeClient,
): AdvancedVoiceSessionManager {
    // A blank topic title falls back to a fixed default label, and a blank group title falls back
    // to the group id, so neither is passed empty.
    return application.voiceSessionHost.obtain(
        topic.groupId,
        topic.topicId,
        topic.topicTitle.ifBlank { "Голосовой канал" },
        topic.groupTitle.ifBlank { topic.groupId },
        user.userInternalId,
        user.isPremium,
        client,
        // The repository is optional; a failure to obtain it yields null.
        runCatching { application.voiceRoomRepository }.getOrNull(),
    )
}

/**
 * The flag is set when the effect starts and cleared in onDispose, so it stays true only while
 * this screen is in composition and cannot outlive it.
 */
private fun DisposableEffectScope.roomScreenDisposalEffect(application: LorroliaApplication): DisposableEffectResult {
    application.voiceSessionHost.setRoomScreenVisible(true)
    return onDispose {
        application.voiceSessionHost.setRoomScreenVisible(false)
    }
}

private fun leaveTopic(model: AdvancedVoiceTopicViewModel, controller: NavHostController) {
    // Navigation is passed as the model's callback, so the model decides when the pop runs.
    model.leave { popBackStackUnlessLast(controller) }
}

private fun backFromTopic(model: AdvancedVoiceTopicViewModel, controller: NavHostController) {
    model.back { popBackStackUnlessLast(controller) }
}

private fun cancelTopicHandoff(model: AdvancedVoiceTopicViewModel, controller: NavHostController) {
    model.cancelHandoff { popBackStackUnlessLast(controller) }
}
