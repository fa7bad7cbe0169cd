/*
 * Forwards the local speaking flag unchanged to the manager's onLocalSpeakingChanged.
 */
package ru.lorrolia.app.feature.advanced.voice

internal fun AdvancedVoiceSessionManager.reportLocalSpeaking(speaking: Boolean) = onLocalSpeakingChanged(speaking)
