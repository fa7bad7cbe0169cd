/*
 * Stops a non-null camera controller and returns any thrown failure as a Result.
 */
package ru.lorrolia.app.feature.calls

import ru.lorrolia.app.feature.advanced.voice.VoiceCameraController

internal suspend fun DmCallManager.stopCamera(controller: VoiceCameraController?) = runCatching { controller?.stop() }
