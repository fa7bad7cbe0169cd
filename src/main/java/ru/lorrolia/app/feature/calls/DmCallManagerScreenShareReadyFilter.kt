/*
 * Identity predicate that returns the Boolean unchanged, so only true passes.
 */
package ru.lorrolia.app.feature.calls

internal suspend fun Boolean.asScreenShareReadyFilter(): Boolean = this
