/*
 * Sender name and preview text shown for a replied-to message.
 */
package ru.lorrolia.app.feature.dm

data class DmReplyUi(val senderName: String, val previewText: String)
