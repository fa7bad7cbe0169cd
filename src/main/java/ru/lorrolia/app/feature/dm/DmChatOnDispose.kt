/*
 * Disposal result for a lifecycle effect: it removes the observer, then reports the screen as
 * inactive through onScreenActive(false).
 */
package ru.lorrolia.app.feature.dm

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class DmChatOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val onScreenActive: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        onScreenActive(false)
    }
}
