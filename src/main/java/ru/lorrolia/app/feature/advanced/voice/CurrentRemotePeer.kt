package ru.lorrolia.app.feature.advanced.voice

/** Текущий remote peer для принятия решения о keep/replace. */
data class CurrentRemotePeer(
    val userId: String,
    val clientId: String = "",
)
