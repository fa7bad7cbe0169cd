package ru.lorrolia.app.feature.chat

/**
 * Chat background: `picture` is a bundled image shown behind the chat. The [id] refers to
 * an entry of [CHAT_BACKGROUND_TABLE].
 */
data class ChatBackground(
    val id: String,
    val name: String,
    val premium: Boolean,
    /** Bundled image shown behind the chat (null = paint nothing). */
    val picture: Int?,
    /** Section header the background is grouped under. */
    val section: String = "",
    /** Vertical anchor of the crop (BiasAlignment y, ‑1 top … 1 bottom). */
    val alignY: Float = 0f,
)
