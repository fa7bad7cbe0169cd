@file:JvmName("VoiceHoldGestureTrackerKt")

package ru.lorrolia.app.feature.dm

/**
 * Chooses the composer's right-hand button: Send during recording or preview; otherwise Mic only
 * when text is blank and there are no attachments.
 */
fun resolveComposerRightAction(
    textBlank: Boolean,
    attachmentsEmpty: Boolean,
    voicePhase: DmVoiceComposerPhase,
): DmComposerRightAction = when (voicePhase) {
    is DmVoiceComposerPhase.Preview -> DmComposerRightAction.Send
    is DmVoiceComposerPhase.Recording -> DmComposerRightAction.Send
    is DmVoiceComposerPhase.Error, DmVoiceComposerPhase.Idle ->
        if (textBlank && attachmentsEmpty) DmComposerRightAction.Mic else DmComposerRightAction.Send
}
