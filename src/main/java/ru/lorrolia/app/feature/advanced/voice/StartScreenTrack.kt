/*
 * Starts capture on the controller with the given Intent and the manager's screenProfile,
 * returning its nullable VideoTrack.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Intent

import org.webrtc.VideoTrack

internal suspend fun AdvancedVoiceSessionManager.startScreenTrack(
    screen: VoiceScreenShareController,
    data: Intent,
): VideoTrack? = screen.start(data, screenProfile)
