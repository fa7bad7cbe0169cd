package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * When disposed, this Compose effect result shows the system bars again, and a null controller
 * makes dispose do nothing.
 */
private class ShowSystemBarsOnDispose(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
