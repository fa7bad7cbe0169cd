/*
 * Stateless checks that decide whether a realtime event matches the expected chat and topic, and
 * whether an incoming message id is new.
 */
package ru.lorrolia.app.data.groupchat

internal object GroupChatRealtimePolicy {

    /**
     * Blank input and the literal text null, in any letter case, both become null, so they compare
     * equal to a missing topic.
     */
    fun normalizeTopicId(value: String?): String? =
        value?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { if (it.equals("null", ignoreCase = true)) null else it }

    fun acceptsEvent(
        expectedChatId: String,
        eventChatId: String,
        eventTopicId: String?,
        expectedTopicId: String? = null,
    ): Boolean {
        if (GroupChatMapper.normalizeId(eventChatId) != GroupChatMapper.normalizeId(expectedChatId)) {
            return false
        }
        return normalizeTopicId(eventTopicId) == normalizeTopicId(expectedTopicId)
    }

    /**
     * existingIds must already hold normalized ids, and an id that normalizes to empty is always
     * rejected.
     */
    fun ingestByMessageId(existingIds: Set<String>, incomingMessageId: String): Boolean {
        val normalized = GroupChatMapper.normalizeId(incomingMessageId)
        if (normalized.isEmpty()) return false
        return normalized !in existingIds
    }
}
