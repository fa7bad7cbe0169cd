/*
 * Pairs a reaction emoji with the count shown beside it.
 */
package ru.lorrolia.app.feature.messages

data class MessageReactionUi(val emoji: String, val count: Int)
