/*
 * Suspends until the capture service's foregroundReady flow emits true, then returns true.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.flow.first

internal suspend fun awaitScreenShareReady(): Boolean =
    VoiceScreenCaptureService.foregroundReady.first { screenShareReadyFilter(it) }
