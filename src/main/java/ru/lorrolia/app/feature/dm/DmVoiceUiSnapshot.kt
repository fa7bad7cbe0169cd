/*
 * Voice composer phase with mic-permission prompt flag and denial message, defaulting to idle.
 */
package ru.lorrolia.app.feature.dm

data class DmVoiceUiSnapshot(
    val phase: DmVoiceComposerPhase = DmVoiceComposerPhase.Idle,
    val micPermissionNeeded: Boolean = false,
    val permissionDeniedMessage: String? = null,
)
