/*
 * Maps an incoming Uri to one of five typed destinations by its first path segment, reading query
 * parameters for invite and call links. The pending flow holds a URI awaiting handling; parse
 * neither reads nor clears it.
 */
package ru.lorrolia.app.app.navigation

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Разбор входящих deep-link'ов в типизированное [Target].
 *
 * [pending] — отложенный URI, ожидающий обработки.
 */
object DeepLinks {

    sealed interface Target {
        data class Channel(val slug: String) : Target
        data class Direct(val peerId: String) : Target
        data class Group(val chatId: String) : Target
        data class Invite(val token: String) : Target
        data class Call(val sessionId: String, val callerId: String, val dialogId: String) : Target
    }

    val pending = MutableStateFlow<Uri?>(null)

    fun parse(uri: Uri): Target? {
        val segs = uri.pathSegments
        return when {
            // A matching first segment with a blank or absent token returns null instead of trying
            // the later branches.
            segs.firstOrNull() == "invite" ->
                uri.getQueryParameter("token")?.takeIf { it.isNotBlank() }
                    ?.let { Target.Invite(it) }

            // Needs a second segment: "/c/news" gives Channel("news"), while "/c" alone falls
            // through to null.
            segs.firstOrNull() == "c" && segs.size >= 2 -> Target.Channel(segs[1])
            segs.firstOrNull() == "dm" && segs.size >= 2 -> Target.Direct(segs[1])
            segs.firstOrNull() == "gc" && segs.size >= 2 -> Target.Group(segs[1])
            // Absent from or dialog parameters become empty strings.
            segs.firstOrNull() == "call" && segs.size >= 2 ->
                Target.Call(
                    sessionId = segs[1],
                    callerId = uri.getQueryParameter("from").orEmpty(),
                    dialogId = uri.getQueryParameter("dialog").orEmpty(),
                )

            else -> null
        }
    }
}
