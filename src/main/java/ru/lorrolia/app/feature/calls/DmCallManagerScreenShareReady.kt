/*
 * Suspends until VoiceScreenCaptureService.foregroundReady emits true, then returns that true
 * value.
 */
package ru.lorrolia.app.feature.calls

import kotlinx.coroutines.flow.first
import ru.lorrolia.app.feature.advanced.voice.VoiceScreenCaptureService

internal suspend fun DmCallManager.awaitScreenShareReady(): Boolean =
    VoiceScreenCaptureService.foregroundReady.first { it.asScreenShareReadyFilter() }
