package ru.lorrolia.app.feature.messages

/**
 * Распознаёт ссылки-приглашения вида .../invite?token=...
 */
object InviteMessages {
    /**
     * Token needs 8+ URL-safe chars. Other query parameters may come before or after it.
     */
    private val INVITE_URL =
        Regex("""^https?://\S+/invite/?\?(?:\S*&)?token=([A-Za-z0-9_-]{8,})\S*$""")

    fun isInvite(text: String): Boolean = INVITE_URL.matches(text.trim())

    /** Инвайт Олоне: возвращает токен, иначе null. */
    fun token(text: String): String? = INVITE_URL.find(text.trim())?.groupValues?.get(1)
}
