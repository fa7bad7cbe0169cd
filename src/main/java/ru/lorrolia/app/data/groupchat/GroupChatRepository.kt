/*
 * Wraps a group-chat HTTP API in suspend functions that switch to the IO dispatcher and turn each
 * Retrofit-style response into a sealed result or a nullable error string. The methods that take a
 * chat id as-is are renameTopic, deleteTopic and joinOpenChat; the rest normalize ids through
 * GroupChatMapper first and return InvalidResponse or Rejected on an empty result without making a
 * request. Responses are checked in a fixed order: specific status codes, then isSuccessful, then
 * the body. So 401/403/404 outcomes win over generic rejection. loadMeta derives send and topic
 * permissions from access flags and role permissions, loadPage maps and deduplicates history, and
 * sendText reports socket timeouts separately from other failures.
 */
package ru.lorrolia.app.data.groupchat

import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel

/**
 * Holds no state besides the API client, so calls are independent and can run concurrently.
 */
class GroupChatRepository(private val api: GroupChatApi) {

    /**
     * Advanced chats yield AdvancedUnsupported unless the caller passes allowAdvanced. That check
     * runs before the membership check, so a non-member opening an advanced chat still gets
     * AdvancedUnsupported.
     */
    suspend fun loadMeta(chatId: String, allowAdvanced: Boolean = false): GroupChatMetaResult =
        withContext(Dispatchers.IO) {
            val normalizedId = GroupChatMapper.normalizeId(chatId)
            if (normalizedId.isEmpty()) return@withContext GroupChatMetaResult.InvalidResponse
            try {
                val resp = api.getGroupChat(normalizedId)
                // Only these three codes are mapped here; any other code falls through to the
                // isSuccessful check below.
                when (resp.code()) {
                    401 -> return@withContext GroupChatMetaResult.Unauthorized
                    403 -> return@withContext GroupChatMetaResult.Forbidden
                    404 -> return@withContext GroupChatMetaResult.NotFound
                }
                if (!resp.isSuccessful) return@withContext GroupChatMetaResult.InvalidResponse
                val body = resp.body() ?: return@withContext GroupChatMetaResult.InvalidResponse
                val chatDto = body.chat ?: return@withContext GroupChatMetaResult.InvalidResponse
                // Prefers the server's id and falls back to the requested id when the server's id
                // normalizes to empty.
                val resolvedId = GroupChatMapper.normalizeId(chatDto.id).ifEmpty { normalizedId }
                val isAdvanced = chatDto.isAdvanced == true
                if (isAdvanced && !allowAdvanced) return@withContext GroupChatMetaResult.AdvancedUnsupported
                val access = body.access
                // Either an explicit isMember flag or any non-blank role counts as membership.
                val isMember = access?.isMember == true || !body.role.isNullOrBlank()
                // A preview response returns NotMember even for a member, which is why isMember
                // can be hard-coded to true in the result.
                if (body.preview == true || !isMember) {
                    return@withContext GroupChatMetaResult.NotMember
                }
                // Body-level values take precedence over the copies nested in access.
                val rolePerms = body.rolePermissions ?: access?.rolePermissions
                val role = body.role ?: access?.memberRole
                // A null role compares unequal here, so ownership then depends only on the access
                // flag.
                val owner = access?.isOwner == true || role.equals("owner", ignoreCase = true)
                val muted = body.isMuted == true || access?.isMuted == true
                val banned = access?.isBanned == true
                // Missing flags default to allowed, but mute or ban always block. Example: access
                // and rolePerms both null and not muted gives true; isMuted true at either level
                // gives false.
                val canSendText = (access?.canSendMessages ?: true) &&
                    (rolePerms?.sendMessages ?: true) &&
                    !muted && !banned
                // An explicit access flag wins; role permissions apply only when the flag is absent.
                val canManageTopics =
                    owner ||
                        access?.canManageTopics == true ||
                        (access?.canManageTopics == null && rolePerms?.manageTopics == true)
                // Media and voice require text permission first, so a muted or banned user can
                // never send them even if their own flags are true.
                val canSendMedia = canSendText && (access?.canSendMedia ?: true) && (rolePerms?.media ?: true)
                val canSendVoice = canSendText && (access?.canSendVoice ?: true) && (rolePerms?.voice ?: true)
                GroupChatMetaResult.Ok(
                    GroupChatMeta(
                        id = resolvedId,
                        title = chatDto.title?.trim().orEmpty().ifEmpty { resolvedId },
                        avatarKey = chatDto.avatarStorageKey?.trim()?.takeIf { it.isNotEmpty() },
                        isAdvanced = isAdvanced,
                        role = role,
                        isOwner = owner,
                        canManageTopics = canManageTopics,
                        isMuted = muted,
                        isBanned = banned,
                        isMember = true,
                        canSendMessages = canSendText,
                        canSendMedia = canSendMedia,
                        canSendVoice = canSendVoice,
                        memberCount = body.memberCount,
                    )
                )
            } catch (_: Exception) {
                // Any exception, including a body parse failure, is reported as NetworkError.
                GroupChatMetaResult.NetworkError
            }
        }

    /**
     * Follows the same normalize, status-code, body sequence as loadMeta, but non-success codes
     * produce Rejected with a message.
     */
    suspend fun loadTopics(chatId: String): GroupChatTopicsResult =
        withContext(Dispatchers.IO) {
            val normalizedId = GroupChatMapper.normalizeId(chatId)
            if (normalizedId.isEmpty()) return@withContext GroupChatTopicsResult.InvalidResponse
            try {
                val resp = api.getTopics(normalizedId)
                when (resp.code()) {
                    401 -> return@withContext GroupChatTopicsResult.Unauthorized
                    403 -> return@withContext GroupChatTopicsResult.Forbidden
                    404 -> return@withContext GroupChatTopicsResult.NotFound
                }
                if (!resp.isSuccessful) {
                    val body = resp.body()
                    val err = runCatching {
                        // An error string containing an underscore is treated as a machine code
                        // and dropped. For example {"error":"SOME_CODE"} becomes empty and the
                        // default message is used; unparsable JSON also yields empty.
                        JSONObject(resp.errorBody()?.string().orEmpty()).optString("error").takeUnless { it.contains('_') }.orEmpty()
                    }.getOrDefault("")
                    return@withContext GroupChatTopicsResult.Rejected(
                        body?.error ?: err.ifBlank { "Не удалось загрузить темы" },
                    )
                }
                val body = resp.body() ?: return@withContext GroupChatTopicsResult.InvalidResponse
                GroupChatTopicsResult.Ok(
                    chatId = GroupChatMapper.normalizeId(body.chatId).ifEmpty { normalizedId },
                    topics = body.topics.mapNotNull { GroupChatTopicMapper.mapTopic(it) },
                )
            } catch (_: Exception) {
                GroupChatTopicsResult.NetworkError
            }
        }

    /**
     * Has no 404 branch, so a 404 reaches the non-success path and becomes Rejected.
     */
    suspend fun createTextTopic(
        chatId: String,
        title: String,
        topicType: String = "chat",
        iconEmoji: String? = null,
    ): GroupChatCreateTopicResult = withContext(Dispatchers.IO) {
        val normalizedChatId = GroupChatMapper.normalizeId(chatId)
        // The title is trimmed and capped at 120 characters; a blank title is rejected locally
        // without a request.
        val trimmedTitle = title.trim().take(120)
        if (normalizedChatId.isEmpty() || trimmedTitle.isEmpty()) {
            return@withContext GroupChatCreateTopicResult.Rejected("Укажите название темы")
        }
        try {
            val resp = api.createTopic(
                normalizedChatId,
                GroupChatCreateTopicBodyDto(
                    title = trimmedTitle,
                    topicType = topicType,
                    iconEmoji = iconEmoji,
                ),
            )
            when (resp.code()) {
                401 -> return@withContext GroupChatCreateTopicResult.Unauthorized
                403 -> return@withContext GroupChatCreateTopicResult.Forbidden
            }
            if (!resp.isSuccessful) {
                val body = resp.body()
                val err = runCatching {
                    JSONObject(resp.errorBody()?.string().orEmpty()).optString("error").takeUnless { it.contains('_') }.orEmpty()
                }.getOrDefault("")
                return@withContext GroupChatCreateTopicResult.Rejected(
                    body?.error ?: err.ifBlank { "Не удалось создать тему" },
                )
            }
            val body = resp.body() ?: return@withContext GroupChatCreateTopicResult.InvalidResponse
            val topic = body.topic ?: return@withContext GroupChatCreateTopicResult.InvalidResponse
            // A topic the mapper rejects makes the whole creation InvalidResponse, even though the
            // server reported success.
            val ui = GroupChatTopicMapper.mapTopic(topic)
                ?: return@withContext GroupChatCreateTopicResult.InvalidResponse
            GroupChatCreateTopicResult.Ok(ui)
        } catch (_: Exception) {
            GroupChatCreateTopicResult.NetworkError
        }
    }

    /**
     * Returns null on success and an error message otherwise. Ids are sent unnormalized, and every
     * non-2xx code gives the same message.
     */
    suspend fun renameTopic(chatId: String, topicId: String, title: String, iconEmoji: String? = null): String? =
        withContext(Dispatchers.IO) {
            try {
                val resp = api.updateTopic(
                    chatId,
                    topicId,
                    GroupChatUpdateTopicBodyDto(title = title.trim(), iconEmoji = iconEmoji),
                )
                if (resp.isSuccessful) null else "Не удалось переименовать"
            } catch (_: Exception) {
                "Нет соединения"
            }
        }

    /**
     * Same contract as renameTopic: null means deleted, and any failed status or exception yields
     * a message.
     */
    suspend fun deleteTopic(chatId: String, topicId: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val resp = api.deleteTopic(chatId, topicId)
                if (resp.isSuccessful) null else "Не удалось удалить"
            } catch (_: Exception) {
                "Нет соединения"
            }
        }

    /**
     * The first page is loadPage with no cursor.
     */
    suspend fun loadInitial(
        chatId: String,
        currentUserId: String,
        limit: Int = DEFAULT_LIMIT,
        topicId: String? = null,
    ): GroupChatHistoryResult = loadPage(chatId, currentUserId, before = null, limit = limit, topicId = topicId)

    /**
     * beforeMessageId is the paging cursor; a null or blank value behaves like loadInitial.
     */
    suspend fun loadOlder(
        chatId: String,
        currentUserId: String,
        beforeMessageId: String?,
        limit: Int = DEFAULT_LIMIT,
        topicId: String? = null,
    ): GroupChatHistoryResult = loadPage(chatId, currentUserId, before = beforeMessageId, limit = limit, topicId = topicId)

    private suspend fun loadPage(
        chatId: String,
        currentUserId: String,
        before: String?,
        limit: Int,
        topicId: String?,
    ): GroupChatHistoryResult = withContext(Dispatchers.IO) {
        val normalizedId = GroupChatMapper.normalizeId(chatId)
        val normalizedUser = GroupChatMapper.normalizeId(currentUserId)
        if (normalizedId.isEmpty() || normalizedUser.isEmpty()) {
            return@withContext GroupChatHistoryResult.InvalidResponse
        }
        // The topic id is normalized once here and reused both as the request filter and as the
        // fallback for resolvedTopicId.
        val normalizedTopic = GroupChatRealtimePolicy.normalizeTopicId(topicId)
        try {
            // The limit is clamped to 1..MAX_LIMIT before sending; for example 0 becomes 1 and 500
            // becomes 100.
            val resp = api.getMessages(
                normalizedId,
                limit.coerceIn(1, MAX_LIMIT),
                before?.takeIf { it.isNotBlank() },
                normalizedTopic,
            )
            when (resp.code()) {
                401 -> return@withContext GroupChatHistoryResult.Unauthorized
                403 -> return@withContext GroupChatHistoryResult.Forbidden
                404 -> return@withContext GroupChatHistoryResult.NotFound
            }
            if (!resp.isSuccessful) {
                val body = resp.body()
                // Unlike loadTopics, there is no default text: when neither the body nor the error
                // JSON gives a usable message, the result is InvalidResponse.
                val err = body?.error ?: runCatching {
                    JSONObject(resp.errorBody()?.string().orEmpty()).optString("error").takeUnless { it.contains('_') }
                }.getOrNull()
                if (!err.isNullOrBlank()) {
                    return@withContext GroupChatHistoryResult.Rejected(err)
                }
                return@withContext GroupChatHistoryResult.InvalidResponse
            }
            val body = resp.body() ?: return@withContext GroupChatHistoryResult.InvalidResponse
            // A preview payload is reported as Forbidden even on a 2xx response, so non-members
            // never receive history.
            if (body.preview == true) {
                return@withContext GroupChatHistoryResult.Forbidden
            }
            // Deduplicates by message id, keeping the first occurrence and the server's order;
            // messages the mapper cannot map are skipped.
            val mapped = mutableListOf<GroupChatMessageUiModel>()
            val seen = mutableSetOf<String>()
            for (dto in body.messages) {
                val ui = GroupChatMapper.mapMessage(dto, normalizedUser) ?: continue
                if (seen.add(ui.id)) mapped.add(ui)
            }
            // An empty page forces hasMore to false even if the server says otherwise, so paging
            // cannot loop on empty responses.
            val hasMoreApi = body.messages.isNotEmpty() && body.hasMore == true
            // oldestMessageId comes from the first mapped message, so it depends on the server's
            // ordering. rawMessages is the unfiltered server list, including duplicates and
            // unmappable entries.
            GroupChatHistoryResult.Ok(
                messages = mapped,
                rawMessages = body.messages,
                hasMore = hasMoreApi,
                oldestMessageId = mapped.firstOrNull()?.id,
                previewOnly = false,
                resolvedTopicId = GroupChatRealtimePolicy.normalizeTopicId(body.topicId)
                    ?: normalizedTopic,
            )
        } catch (_: Exception) {
            GroupChatHistoryResult.NetworkError
        }
    }

    /**
     * The text is trimmed and capped at TEXT_MAX characters; upload ids are trimmed and blanks
     * removed.
     */
    suspend fun sendText(
        chatId: String,
        currentUserId: String,
        text: String,
        replyToGcMessageId: String? = null,
        uploadIds: List<String>? = null,
        mediaLayout: String? = null,
        topicId: String? = null,
    ): GroupChatSendResult = withContext(Dispatchers.IO) {
        val normalizedId = GroupChatMapper.normalizeId(chatId)
        val normalizedUser = GroupChatMapper.normalizeId(currentUserId)
        if (normalizedId.isEmpty() || normalizedUser.isEmpty()) {
            return@withContext GroupChatSendResult.InvalidResponse
        }
        val trimmed = text.trim().take(TEXT_MAX)
        val normalizedUploads = uploadIds?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        // At least text or one upload is required. For example, text "  " with uploads [" "]
        // normalizes to empty on both sides and is rejected locally.
        if (trimmed.isEmpty() && normalizedUploads.isEmpty()) {
            return@withContext GroupChatSendResult.Rejected("Нужен текст или вложение")
        }
        val normalizedTopic = GroupChatRealtimePolicy.normalizeTopicId(topicId)
        try {
            // Uploads are sent both as a list and as a comma-joined string; for ["a","b"] the CSV
            // is "a,b". Empty optional fields are sent as null.
            val resp = api.sendMessage(
                normalizedId,
                GroupChatSendBodyDto(
                    text = trimmed.takeIf { it.isNotEmpty() },
                    uploadIds = normalizedUploads.takeIf { it.isNotEmpty() },
                    uploadIdsCsv = normalizedUploads.joinToString(",").takeIf { normalizedUploads.isNotEmpty() },
                    mediaLayout = mediaLayout,
                    replyToGcMessageId = replyToGcMessageId?.trim()?.takeIf { it.isNotEmpty() },
                    topicId = normalizedTopic,
                ),
            )
            when (resp.code()) {
                401 -> return@withContext GroupChatSendResult.Unauthorized
                // A 403 becomes Forbidden carrying whichever code and permission could be
                // recovered, possibly both null.
                403 -> {
                    // Falls back to scanning the raw error body when the parsed body has no code/permission.
                    val bodyText = resp.errorBody()?.string().orEmpty()
                    val body = resp.body()
                    val code = body?.code
                        ?: Regex(""""code"\s*:\s*"([^"]+)"""").find(bodyText)?.groupValues?.getOrNull(1)
                    val perm = body?.permission
                        ?: Regex(""""permission"\s*:\s*"([^"]+)"""").find(bodyText)?.groupValues?.getOrNull(1)
                    return@withContext GroupChatSendResult.Forbidden(code = code, permission = perm)
                }
                404 -> return@withContext GroupChatSendResult.NotFound
            }
            if (!resp.isSuccessful) {
                val body = resp.body()
                val errJson = runCatching { JSONObject(resp.errorBody()?.string().orEmpty()) }.getOrNull()
                // The message is picked in order: body error, then the error JSON's error without
                // underscores, then a default. The code keeps the raw value, underscores included.
                return@withContext GroupChatSendResult.Rejected(
                    message = body?.error
                        ?: errJson?.optString("error")?.takeIf { it.isNotBlank() && !it.contains('_') }
                        ?: "Не удалось отправить сообщение",
                    code = body?.code ?: errJson?.optString("code")?.takeIf { it.isNotBlank() },
                )
            }
            val body = resp.body() ?: return@withContext GroupChatSendResult.InvalidResponse
            val dto = body.message ?: return@withContext GroupChatSendResult.InvalidResponse
            val ui = GroupChatMapper.mapMessage(dto, normalizedUser)
                ?: return@withContext GroupChatSendResult.InvalidResponse
            // Returns both the mapped UI model and the raw DTO.
            GroupChatSendResult.Ok(ui, dto)
        } catch (_: SocketTimeoutException) {
            // Caught before the general Exception handler so it is not swallowed as NetworkError.
            // A timeout may mean the server stored the message, so callers get TimeoutAmbiguous
            // rather than a plain failure.
            GroupChatSendResult.TimeoutAmbiguous
        }
        catch (_: Exception) {
            GroupChatSendResult.NetworkError
        }
    }

    /**
     * Returns null on success. The chat id is sent unnormalized.
     */
    suspend fun joinOpenChat(chatId: String): String? = withContext(Dispatchers.IO) {
        try {
            val resp = api.join(chatId)
            if (resp.isSuccessful) null else {
                val err = runCatching {
                    JSONObject(resp.errorBody()?.string().orEmpty()).optString("error")
                }.getOrDefault("")
                // Only USER_BANNED is translated. Other non-blank error strings are returned
                // as-is, underscores included, and a blank or unparsable body gives the default
                // message.
                when (err) {
                    "USER_BANNED" -> "Вы заблокированы в этом чате"
                    else -> err.ifBlank { "Не удалось вступить" }
                }
            }
        } catch (_: Exception) {
            "Нет соединения"
        }
    }

    /**
     * DEFAULT_LIMIT is the default page size for loadInitial and loadOlder, MAX_LIMIT is the upper
     * clamp in loadPage, and TEXT_MAX caps outgoing text length.
     */
    companion object {
        const val DEFAULT_LIMIT = 50
        const val MAX_LIMIT = 100
        const val TEXT_MAX = 2000
        const val MAX_ATTACHMENTS = 10
    }
}
