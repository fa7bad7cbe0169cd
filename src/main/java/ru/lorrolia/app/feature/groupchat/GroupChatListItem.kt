package ru.lorrolia.app.feature.groupchat

/**
 * One row of the group chat timeline, built by GroupChatMapper.buildTimeline: a day separator or a
 * message. The separator id ("day:<key>") and the message id serve as list keys.
 */
sealed interface GroupChatListItem {
    data class DateSeparator(val id: String, val label: String) : GroupChatListItem

    data class Message(val message: GroupChatMessageUiModel) : GroupChatListItem
}
