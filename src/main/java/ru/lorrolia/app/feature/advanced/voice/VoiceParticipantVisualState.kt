package ru.lorrolia.app.feature.advanced.voice

/** Visual state of a participant indicator. */
enum class VoiceParticipantVisualState { Idle, Speaking, Muted }
