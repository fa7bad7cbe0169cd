/*
 * Loads and saves the voice room settings of one chat topic through GroupChatApi, always on the IO
 * dispatcher. load merges the voice room state with the matching entry from the topic list into a
 * VoiceRoomInfo, filling absent permission fields with permissive defaults. It returns null on any
 * failure. saveSettings writes the topic and then the voice permissions, returning null on success
 * or a user-facing message, which voiceErrorText builds from an error body.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.lorrolia.app.data.realtime.VoiceRoomEvent
import ru.lorrolia.app.data.realtime.VoiceRoomPermissions

class VoiceRoomRepository(private val api: GroupChatApi) {

    suspend fun load(chatId: String, topicId: String): VoiceRoomInfo? = withContext(Dispatchers.IO) {
        try {
            val stateResponse = api.getVoiceRoom(chatId, topicId)
            // A response without a body returns null here, and a failed status with a body returns
            // null on the next line, so callers get the same null for both.
            val state = stateResponse.body() ?: return@withContext null
            if (!stateResponse.isSuccessful) return@withContext null

            // Topic details are optional: a failed topics request just leaves them empty.
            val topic = runCatching { api.getTopics(chatId).body()?.topics }.getOrNull()
                ?.firstOrNull { GroupChatMapper.normalizeId(it.id) == topicId }
                ?.let(GroupChatTopicMapper::mapTopic)

            val permissions = state.permissions
            // Moderation flags count only when they are explicitly true, while speaking and
            // push-to-talk are allowed unless explicitly false, so a null canSpeak gives true.
            return@withContext VoiceRoomInfo(
                role = state.myRole,
                canModerate = state.canModerate == true,
                canMuteKick = state.canMuteKick == true,
                canSpeak = state.canSpeak != false,
                canPtt = state.canPtt != false,
                permissions = VoiceRoomPermissions(
                    whoCanSpeak = permissions?.whoCanSpeak ?: "all",
                    whoCanPtt = permissions?.whoCanPtt ?: "all",
                    whoCanCamera = permissions?.whoCanCamera ?: "all",
                    whoCanScreenShare = permissions?.whoCanScreenShare ?: "all",
                    showVoiceEvents = permissions?.showVoiceEvents != false,
                ),
                events = state.events.mapNotNull { dto ->
                    val text = dto.text?.trim().orEmpty()
                    // Events with blank text are dropped, and an event without an id uses its
                    // trimmed text as id, so two such events with equal text share an id.
                    if (text.isEmpty()) null else VoiceRoomEvent(dto.id ?: text, text, dto.at)
                },
                title = topic?.title,
                userLimit = topic?.voiceUserLimit ?: 0,
                canEditSettings = state.myRole == "owner" || state.canManageTopics == true,
            )
        } catch (e: Exception) {
            // Any exception, including one thrown while mapping, also yields null.
            null
        }
    }

    suspend fun saveSettings(
        chatId: String,
        topicId: String,
        title: String,
        userLimit: Int,
        permissions: VoiceRoomPermissions,
    ): String? = withContext(Dispatchers.IO) {
        try {
            // The title is trimmed and the limit is clamped to 0..99, so 150 is sent as 99 and -3
            // as 0. The topic is saved before the permissions, so if the permissions request fails
            // the topic change is kept.
            val topicResponse = api.updateTopic(
                chatId = chatId,
                topicId = topicId,
                body = GroupChatUpdateTopicBodyDto(
                    title = title.trim(),
                    settings = GroupChatTopicSettingsDto(voiceUserLimit = userLimit.coerceIn(0, 99)),
                ),
            )
            if (!topicResponse.isSuccessful) {
                return@withContext voiceErrorText(topicResponse.errorBody()?.string())
            }
            val permissionsResponse = api.putVoicePermissions(
                chatId = chatId,
                topicId = topicId,
                body = VoiceRoomPermissionsDto(
                    whoCanSpeak = permissions.whoCanSpeak,
                    whoCanPtt = permissions.whoCanPtt,
                    whoCanCamera = permissions.whoCanCamera,
                    whoCanScreenShare = permissions.whoCanScreenShare,
                    showVoiceEvents = permissions.showVoiceEvents,
                ),
            )
            if (!permissionsResponse.isSuccessful) {
                return@withContext voiceErrorText(permissionsResponse.errorBody()?.string())
            }
            // Null means both requests succeeded.
            null
        } catch (e: Exception) {
            "Не удалось сохранить. Проверьте соединение."
        }
    }

    private fun voiceErrorText(raw: String?): String {
        // A null or empty body makes JSONObject throw, and runCatching turns that into null. A
        // body without "error" gives an empty string, so both cases fall to the permission
        // message, and any other code is returned to the caller unchanged.
        val error = runCatching { JSONObject(raw.orEmpty()).optString("error") }.getOrNull()
        return when {
            error.isNullOrBlank() -> "Недостаточно прав для этого действия"
            error == "PERMISSION_DENIED" -> "Недостаточно прав для этого действия"
            else -> error
        }
    }
}
