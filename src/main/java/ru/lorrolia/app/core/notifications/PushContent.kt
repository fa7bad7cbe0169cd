package ru.lorrolia.app.core.notifications

/**
 * What a push message shows, read from its data map (the service never reads the notification
 * block). [link] is the deep link a tap opens (`…/dm/<id>`, `…/gc/<id>`, `…/call/<sid>?from=&dialog=`);
 * `type = "call"` posts it as the ongoing incoming-call notification.
 */
data class PushContent(
    val title: String,
    val body: String,
    val link: String?,
    val isCall: Boolean,
) {
    companion object {
        /** Null when the payload has neither a title nor a body. */
        fun parse(data: Map<String, String>): PushContent? {
            val title = data["title"]?.trim().orEmpty()
            val body = data["body"]?.trim().orEmpty()
            if (title.isEmpty() && body.isEmpty()) return null
            return PushContent(
                title = title.ifEmpty { "LORROLIA" },
                body = body,
                link = data["link"]?.trim()?.takeIf { it.isNotEmpty() },
                isCall = data["type"] == "call",
            )
        }
    }
}
