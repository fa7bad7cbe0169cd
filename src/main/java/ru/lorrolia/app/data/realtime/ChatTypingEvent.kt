/*
 * Pairs the fromId sender with an active flag for typing.
 */
package ru.lorrolia.app.data.realtime

data class ChatTypingEvent(
    val fromId: String,
    val active: Boolean,
)
