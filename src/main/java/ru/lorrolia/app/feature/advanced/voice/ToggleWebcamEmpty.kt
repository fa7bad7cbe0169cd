/*
 * Suspending function with an empty body; calling it has no effect.
 */
package ru.lorrolia.app.feature.advanced.voice

internal suspend fun toggleWebcamEmpty() {}
