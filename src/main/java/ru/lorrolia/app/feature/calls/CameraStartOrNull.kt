package ru.lorrolia.app.feature.calls

import ru.lorrolia.app.feature.advanced.voice.VoiceCameraController

/**
 * Any exception from start() becomes null instead of propagating, so callers treat every failure
 * as "no camera".
 */
internal suspend fun startCameraOrNull(controller: VoiceCameraController): VoiceCameraController.StartResult? =
    runCatching { controller.start() }.getOrNull()
