package ru.lorrolia.app.feature.calls

import android.content.Intent
import ru.lorrolia.app.feature.advanced.voice.VoiceScreenShareController

/**
 * Starts capture from the projection intent using this manager's screenProfile.
 */
internal suspend fun DmCallManager.screenShareTrack(controller: VoiceScreenShareController, projection: Intent) =
    controller.start(projection, screenProfile)
