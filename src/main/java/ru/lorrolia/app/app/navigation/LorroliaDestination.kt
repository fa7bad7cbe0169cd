/*
 * Declares the set of screen keys as serializable types nested in one object, so each key and its
 * arguments can be encoded by kotlinx.serialization. Keys with no parameters are data objects, so
 * each has one instance. Keys with parameters are data classes that compare by value. Fields with
 * defaults can be left out when a key is built.
 */
package ru.lorrolia.app.app.navigation

import kotlinx.serialization.Serializable

object LorroliaDestination {
    @Serializable data object Welcome
    @Serializable data object Login
    @Serializable data object Register
    @Serializable data object ForgotPassword
    @Serializable data object HistoryTransfer
    /**
     * The tab index defaults to 0 and is a plain Int with no range check here.
     */
    @Serializable data class People(val tab: Int = 0)
    @Serializable data object Dialogs
    /**
     * Only peerId is required, so a key can be built from an id alone.
     */
    @Serializable data class DmChat(
        val peerId: String,
        val peerTitle: String = "",
        val peerAvatarKey: String = "",
    )
    /**
     * Only groupId is required, and no type links the topic fields to one another.
     */
    @Serializable data class GroupChat(
        val groupId: String,
        val title: String = "",
        val avatarKey: String = "",
        val topicId: String = "",
        val topicTitle: String = "",
        val groupTitle: String = "",
        val topicWriteMode: String = "",
    )
    @Serializable data class AdvancedChatTopics(
        val groupId: String,
        val title: String = "",
        val avatarKey: String = "",
    )
    @Serializable data class AdvancedVoiceTopic(
        val groupId: String,
        val topicId: String,
        val topicTitle: String = "",
        val groupTitle: String = "",
    )
    /**
     * Both fields are required because neither has a default.
     */
    @Serializable data class ChatPlaceholder(
        val kind: String,
        val navigationId: String,
    )
    @Serializable data class Channel(
        val channelId: String,
        val title: String = "",
    )
    @Serializable data class ChannelManage(val channelId: String)
    @Serializable data class UserProfile(val userId: String)
    @Serializable data class ChatMedia(
        val chatId: String,
        val title: String = "",
    )
    @Serializable data class GroupInfo(
        val chatId: String,
        val title: String = "",
    )
    @Serializable data object Settings
    @Serializable data object Music
    /**
     * With every field defaulted, this key can be built with no arguments.
     */
    @Serializable data class Discover(val start: String = "")
    @Serializable data class SparksShop(
        val toUserId: String = "",
        val toName: String = "",
    )
}
