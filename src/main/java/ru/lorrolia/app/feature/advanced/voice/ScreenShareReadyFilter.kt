/*
 * Identity predicate, so the first call in awaitScreenShareReady waits for true.
 */
package ru.lorrolia.app.feature.advanced.voice

internal fun screenShareReadyFilter(ready: Boolean): Boolean = ready
