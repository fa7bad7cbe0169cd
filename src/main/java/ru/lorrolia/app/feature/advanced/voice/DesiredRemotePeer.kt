package ru.lorrolia.app.feature.advanced.voice

/** Желаемый remote peer. */
data class DesiredRemotePeer(
    val userId: String,
    val clientId: String = "",
)
