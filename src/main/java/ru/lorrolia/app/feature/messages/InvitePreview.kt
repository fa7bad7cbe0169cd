/*
 * Builds an invite preview from the JSON that load fetches over REST. parse decides between chat
 * and channel from targetType or inviteType. For a channel it reads id, title, privacy and count
 * from the nested channel object; for a chat it reads them from top-level fields and access. It
 * returns null only when that id is absent. typeLabel combines the two flags into one of four
 * labels.
 */
package ru.lorrolia.app.feature.messages

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.network.urlPart

/**
 * Быстрый просмотр инвайт-приглашения: чат или канал,
 * открытый/закрытый, сколько участников.
 */
data class InvitePreview(
    val isChannel: Boolean,
    val id: String,
    val title: String,
    val isPrivate: Boolean,
    val isAdvanced: Boolean,
    /** Мы уже в чате/канале. */
    val alreadyIn: Boolean,
    val members: Int,
) {
    val typeLabel: String
        get() = if (isChannel) {
            if (isPrivate) "Закрытый канал" else "Открытый канал"
        } else if (isPrivate) "Закрытый чат" else "Открытый чат"

    companion object {
        fun parse(json: JSONObject): InvitePreview? {
            val channel = json.optJSONObject("channel")
            val isChannel = json.str("targetType") == "channel" || json.str("inviteType") == "channel"
            val membership = json.optJSONObject("membership")
            val access = json.optJSONObject("access")
            val id = if (isChannel) channel?.str("id") else json.str("chatId")
            id ?: return null
            return InvitePreview(
                isChannel = isChannel,
                id = id,
                title = (if (isChannel) channel?.str("title") else json.str("title")) ?: "Без названия",
                isPrivate = if (isChannel) channel?.optBoolean("isPrivate") == true else access?.optBoolean("isPrivate") == true,
                isAdvanced = json.optBoolean("isAdvanced"),
                alreadyIn = membership?.let {
                    // Any one of the three flags counts as already in; a missing membership object
                    // gives false.
                    it.optBoolean("isMember") || it.optBoolean("isOwner") || it.optBoolean("isSubscribed")
                } == true,
                members = when {
                    // A channel without subscriberCount, or without a channel object, gets -1,
                    // while a chat without membersCount gets 0.
                    isChannel -> channel?.takeIf { it.has("subscriberCount") }?.optInt("subscriberCount") ?: -1
                    else -> json.optInt("membersCount")
                },
            )
        }

        suspend fun load(rest: LorroliaRest, token: String): InvitePreview? {
            val json = rest.get("group-chats/invite-preview?token=${urlPart(token)}").json ?: return null
            return parse(json)
        }
    }
}
