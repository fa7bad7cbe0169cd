/*
 * Holds a trimmed, non-empty chat and topic pair that identifies a voice session. `of` returns
 * null on blank input, and `matches` trims the incoming ids before comparing them exactly.
 */
package ru.lorrolia.app.feature.advanced.voice

internal data class VoiceSessionIdentity(
    val chatId: String,
    val topicId: String
) {
    val roomKey: String
        get() = "$chatId:$topicId"

    /**
     * Null or blank arguments never match.
     */
    fun matches(chatId: String?, topicId: String?): Boolean {
        val cid = chatId?.trim().orEmpty()
        val tid = topicId?.trim().orEmpty()
        return cid.isNotEmpty() && tid.isNotEmpty() &&
            this.chatId == cid &&
            this.topicId == tid
    }

    companion object {
        fun of(chatId: String, topicId: String): VoiceSessionIdentity? {
            val cid = chatId.trim()
            val tid = topicId.trim()
            if (cid.isEmpty() || tid.isEmpty()) return null
            return VoiceSessionIdentity(cid, tid)
        }
    }
}
