/*
 * Cleans up when the effect leaves composition: it removes the observer from the owner's
 * lifecycle, then reports the screen as inactive through onScreenActive(false).
 */
package ru.lorrolia.app.feature.groupchat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class GroupChatOnDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val onScreenActive: (Boolean) -> Unit,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        onScreenActive(false)
    }
}
