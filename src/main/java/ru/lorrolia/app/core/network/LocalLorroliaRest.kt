package ru.lorrolia.app.core.network

import androidx.compose.runtime.staticCompositionLocalOf

/** The app's [LorroliaRest] for screens that take it from the composition; MainActivity provides it. */
val LocalLorroliaRest = staticCompositionLocalOf<LorroliaRest> {
    error("LocalLorroliaRest is not provided")
}
