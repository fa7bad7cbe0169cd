/*
 * Stops a non-null screen-share controller and returns any thrown failure as a Result.
 */
package ru.lorrolia.app.feature.calls

import ru.lorrolia.app.feature.advanced.voice.VoiceScreenShareController

internal suspend fun DmCallManager.stopScreen(controller: VoiceScreenShareController?) = runCatching { controller?.stop() }
