/*
 * Holds a reply's sender name and preview text; the target message id may be null.
 */
package ru.lorrolia.app.feature.groupchat

data class GroupReplyUi(
    val targetMessageId: String?,
    val senderName: String,
    val previewText: String,
)
