package ru.lorrolia.app.feature.groupchat

fun resolveGroupComposerRightAction(
    text: String,
    attachments: List<GroupAttachmentUi>,
    voicePhase: GroupVoiceComposerPhase,
    canSend: Boolean,
    canVoice: Boolean,
    sendBusy: Boolean,
): GroupComposerRightAction {
    // The permission and busy checks override everything, including a voice preview.
    if (!canSend || sendBusy) {
        return GroupComposerRightAction.None
    }
    if (voicePhase is GroupVoiceComposerPhase.Preview) {
        return GroupComposerRightAction.Send
    }
    if (text.isNotBlank() || attachments.isNotEmpty()) {
        return GroupComposerRightAction.Send
    }
    // Mic shows only with nothing to send and the voice phase Idle or Error; other phases show
    // nothing.
    if (canVoice && voicePhase is GroupVoiceComposerPhase.Idle) {
        return GroupComposerRightAction.Mic
    }
    if (canVoice && voicePhase is GroupVoiceComposerPhase.Error) {
        return GroupComposerRightAction.Mic
    }
    return GroupComposerRightAction.None
}
