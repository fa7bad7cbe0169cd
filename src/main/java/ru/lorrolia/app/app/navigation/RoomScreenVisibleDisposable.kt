/*
 * Sets the voice session host's roomScreenVisible flag to false when Compose disposes the effect
 * that returned this object.
 */
package ru.lorrolia.app.app.navigation

import androidx.compose.runtime.DisposableEffectResult

import ru.lorrolia.app.LorroliaApplication

class RoomScreenVisibleDisposable(private val app: LorroliaApplication) : DisposableEffectResult {
    override fun dispose() {
        app.voiceSessionHost.roomScreenVisible = false
    }
}
