/*
 * Voice channel snapshot whose sessionCount defaults to memberCount and whose uniqueUserCount
 * defaults to distinct participant userIds, so userIds a, a, b give 2.
 */
package ru.lorrolia.app.data.realtime

data class VoiceChannelUpdatedEvent(
    val chatId: String,
    val topicId: String,
    val participants: List<VoiceParticipantDto>,
    val memberCount: Int,
    val sessionCount: Int = memberCount,
    val uniqueUserCount: Int = participants.map { it.userId }.toSet().size,
)
