package ru.lorrolia.app.feature.calls

import ru.lorrolia.app.feature.advanced.voice.VoiceCameraController
import kotlin.coroutines.cancellation.CancellationException

/**
 * Any exception from start() other than cancellation becomes null instead of propagating, so callers treat every failure
 * as "no camera".
 */
internal suspend fun startCameraOrNull(controller: VoiceCameraController): VoiceCameraController.StartResult? =
    runCatching { controller.start() }.onFailure { if (it is CancellationException) throw it }.getOrNull()
