/*
 * Turns group chat message DTOs from the server into UI models, chat list items and short preview
 * strings. mapMessage cleans up the ids, works out whether the message is outgoing, picks one
 * content variant by priority, and builds the reply preview, the receipt state and the time label.
 * resolveMediaItems and mapMediaItem turn either the media list or the older single-media fields
 * into typed media items. mergeById removes duplicates and sorts models that are already mapped,
 * and buildTimeline then puts a date separator before the first message of each local calendar
 * day. withReadCount works out the receipt again after a read count changes.
 */
package ru.lorrolia.app.data.groupchat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import ru.lorrolia.app.data.dialogs.DialogsMapper
import ru.lorrolia.app.feature.groupchat.GroupChatListItem
import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel
import ru.lorrolia.app.feature.groupchat.GroupMediaUiItem
import ru.lorrolia.app.feature.groupchat.GroupMessageContent
import ru.lorrolia.app.feature.groupchat.GroupMessageDirection
import ru.lorrolia.app.feature.groupchat.GroupReceiptState
import ru.lorrolia.app.feature.groupchat.GroupReplyUi
import ru.lorrolia.app.feature.messages.MessageReactions

/**
 * Keeps no state of its own, but the time and day helpers depend on the device's default time zone
 * and current clock.
 */
object GroupChatMapper {
    /**
     * A null input becomes an empty string and callers treat empty as missing, so " 42 " becomes
     * "42".
     */
    fun normalizeId(raw: String?): String = raw?.trim().orEmpty()

    fun mapMessage(
        dto: GroupChatMessageDto,
        currentUserId: String,
    ): GroupChatMessageUiModel? {
        val id = normalizeId(dto.id)
        // A DTO with no id is dropped, because merging and list identity both key on id.
        if (id.isEmpty()) return null
        val chatId = normalizeId(dto.chatId)
        val senderId = normalizeId(dto.senderId)
        val myId = normalizeId(currentUserId)
        val isSystem = dto.isSystem == true
        // Edited is inferred only from a non-blank updatedAt, and a system message never counts as
        // edited.
        val isEdited = !isSystem && !dto.updatedAt.isNullOrBlank()
        val direction =
            if (!isSystem && senderId.isNotEmpty() && senderId == myId) {
                GroupMessageDirection.Outgoing
            } else {
                GroupMessageDirection.Incoming
            }
        val createdAtIso = dto.createdAt
        val createdAtMillis = DialogsMapper.parseIsoMillis(createdAtIso)
        val mediaItems = resolveMediaItems(dto)
        val hasVoiceMedia = mediaItems.any { it is GroupMediaUiItem.Voice }
        // Content is chosen in this order: system, poll, forward, media, text, then Unsupported,
        // so a poll that also has text shows only the poll fallback.
        val content =
            when {
                isSystem ->
                    GroupMessageContent.System(
                        dto.text?.trim().orEmpty().ifEmpty { "Системное сообщение" },
                    )
                // A poll field holding the JSON literal null counts as absent, while any object,
                // array or other value counts as a poll.
                dto.poll?.isJsonNull() == false ->
                    GroupMessageContent.PollFallback()
                // The forward body uses the voice caption helper first, then the trimmed text, and
                // is null when both are blank.
                dto.forwardPost != null ->
                    GroupMessageContent.ForwardFallback(
                        label = dto.forwardPost?.channelTitle?.trim().orEmpty().ifEmpty { "Переслано" },
                        bodyText =
                            ru.lorrolia.app.data.voice.VoiceLegacyFallbackText.displayCaptionForVoiceMessage(
                                dto.text,
                                hasVoiceMedia,
                            ) ?: dto.text?.trim()?.takeIf { it.isNotEmpty() },
                    )
                mediaItems.isNotEmpty() ->
                    GroupMessageContent.Media(
                        caption =
                            ru.lorrolia.app.data.voice.VoiceLegacyFallbackText.displayCaptionForVoiceMessage(
                                dto.text,
                                hasVoiceMedia,
                            ),
                        items = mediaItems,
                    )
                !dto.text.isNullOrBlank() ->
                    GroupMessageContent.Text(dto.text.trim())
                else -> GroupMessageContent.Unsupported
            }
        val senderName =
            when {
                // Incoming senders fall back from display name to senderId, and then to a dash.
                direction == GroupMessageDirection.Outgoing -> "Вы"
                else -> dto.senderDisplayName?.trim()?.takeIf { it.isNotEmpty() } ?: senderId.ifEmpty { "—" }
            }
        val replyToId =
            normalizeId(dto.replyToGcMessageId).ifEmpty { normalizeId(dto.replyToMessageId) }.takeIf {
                it.isNotEmpty()
            }
        val replySnapshot = dto.replySnapshot
        val reply =
            if (replyToId != null || replySnapshot != null) {
                GroupReplyUi(
                    targetMessageId = replyToId,
                    previewText =
                        replySnapshot?.text?.takeIf { it.isNotBlank() }?.trim()
                            ?: if (replySnapshot?.hasMedia == true) "Вложение" else "Сообщение",
                    senderName = replySnapshot?.senderName?.trim()?.takeIf { it.isNotEmpty() } ?: "Сообщение",
                )
            } else {
                null
            }
        val receipt =
            if (direction == GroupMessageDirection.Outgoing && !isSystem) {
                resolveReceipt(dto)
            } else {
                null
            }
        val timeLabel = formatTime(createdAtMillis)
        // formatTime returns "" for a missing time, so the "изм." prefix is dropped too; an edited
        // message at 14:05 shows "изм. 14:05".
        val timeLabelDisplay =
            if (isEdited && timeLabel.isNotBlank()) "изм. $timeLabel" else timeLabel
        return GroupChatMessageUiModel(
            id = id,
            chatId = chatId,
            direction = direction,
            createdAtIso = createdAtIso,
            createdAtMillis = createdAtMillis,
            timeText = timeLabelDisplay,
            senderId = senderId,
            senderLabel = senderName,
            senderAvatarKey = dto.senderAvatarKey?.trim()?.takeIf { it.isNotEmpty() },
            senderIsPremium = dto.senderIsPremium == true,
            content = content,
            reply = reply,
            receipt = receipt,
            readCount = dto.readCount,
            expectedReaders = dto.expectedReaders,
            deliveredAt = dto.deliveredAt,
            isSystem = isSystem,
            reactions = MessageReactions.fromJson(dto.reactions),
            myReaction = dto.myReaction,
            edited = isEdited,
        )
    }

    fun withReadCount(
        msg: GroupChatMessageUiModel,
        readCount: Int,
    ): GroupChatMessageUiModel {
        // Negative counts are clamped to 0, and the receipt is rebuilt from the stored deliveredAt
        // and expectedReaders, so with 3 expected readers a count of 3 becomes ReadAll.
        val updated = msg.copy(readCount = readCount.coerceAtLeast(0))
        return updated.copy(
            receipt =
                resolveReceiptFromFields(
                    deliveredAt = updated.deliveredAt,
                    readCount = updated.readCount,
                    expectedReaders = updated.expectedReaders,
                ),
        )
    }

    fun buildTimeline(messages: List<GroupChatMessageUiModel>): List<GroupChatListItem> {
        if (messages.isEmpty()) return emptyList()
        // The eight extra slots leave room for date separators.
        val out = ArrayList<GroupChatListItem>(messages.size + 8)
        var lastDayKey: String? = null
        messages.forEach { msg ->
            val dayKey = dayKey(msg.createdAtMillis)
            // Messages with no time add no separator and do not reset lastDayKey. The input has to
            // be sorted by time, as mergeById returns it; otherwise a day can come back with a
            // second separator that has the same id.
            if (dayKey != null && dayKey != lastDayKey) {
                lastDayKey = dayKey
                out.add(
                    GroupChatListItem.DateSeparator(
                        id = "day:$dayKey",
                        label = dayLabel(msg.createdAtMillis),
                    ),
                )
            }
            out.add(GroupChatListItem.Message(msg))
        }
        return out
    }

    fun mergeById(
        existing: List<GroupChatMessageUiModel>,
        incoming: List<GroupChatMessageUiModel>,
    ): List<GroupChatMessageUiModel> {
        // When nothing is incoming, the existing list is returned as it is, without sorting.
        if (incoming.isEmpty()) return existing
        val map = LinkedHashMap<String, GroupChatMessageUiModel>(existing.size + incoming.size)
        existing.forEach { map[it.id] = it }
        // A model in incoming replaces the existing model with the same id.
        incoming.forEach { map[it.id] = it }
        // A missing time sorts as 0, so those messages come first. Ties compare ids as strings, so
        // "10" sorts before "9".
        return map.values.sortedWith(compareBy({ it.createdAtMillis ?: 0L }, { it.id }))
    }

    fun previewText(dto: GroupChatMessageDto): String {
        // The order differs from mapMessage: a media label is checked before poll and forward.
        if (dto.isSystem == true) {
            return dto.text?.trim()?.takeIf { it.isNotEmpty() } ?: "Системное сообщение"
        }
        val text = dto.text?.trim().orEmpty()
        val media = resolveMediaItems(dto)
        val hasVoice = media.any { it is GroupMediaUiItem.Voice }
        val caption = ru.lorrolia.app.data.voice.VoiceLegacyFallbackText.displayCaptionForVoiceMessage(text, hasVoice)
        // A non-blank caption from the voice helper wins and is cut to 120 characters.
        if (!caption.isNullOrBlank()) return caption.take(120)
        if (media.isNotEmpty()) {
            return when (media.first()) {
                is GroupMediaUiItem.Photo -> "Фото"
                is GroupMediaUiItem.Video -> "Видео"
                is GroupMediaUiItem.Document -> "Файл"
                is GroupMediaUiItem.Music -> "Музыка"
                is GroupMediaUiItem.Voice -> "Голосовое сообщение"
            }
        }
        if (dto.poll?.isJsonNull() == false) return "Опрос"
        if (dto.forwardPost != null) return "Переслано"
        // Empty text falls back to the generic chat label.
        return text.take(120).ifEmpty { "Групповой чат" }
    }

    fun previewTextFromUi(msg: GroupChatMessageUiModel): String {
        // Works from mapped content rather than the DTO; text first goes through
        // ForwardEnvelope.plainPreview and is then cut to 120 characters.
        return when (val c = msg.content) {
            is GroupMessageContent.Text ->
                ru.lorrolia.app.feature.messages.ForwardEnvelope.plainPreview(c.text).take(120)
            is GroupMessageContent.System -> c.text.take(120)
            is GroupMessageContent.PollFallback -> c.label
            is GroupMessageContent.ForwardFallback -> c.bodyText?.take(120) ?: c.label
            is GroupMessageContent.Media -> {
                // A blank caption falls back to the kind of the first item, and an empty item list
                // gives "Вложение".
                c.caption?.takeIf { it.isNotBlank() }?.take(120)
                    ?: when (c.items.firstOrNull()) {
                        is GroupMediaUiItem.Photo -> "Фото"
                        is GroupMediaUiItem.Video -> "Видео"
                        is GroupMediaUiItem.Document -> "Файл"
                        is GroupMediaUiItem.Music -> "Музыка"
                        is GroupMediaUiItem.Voice -> "Голосовое сообщение"
                        null -> "Вложение"
                    }
            }
            GroupMessageContent.Unsupported -> "Групповой чат"
        }
    }

    private fun resolveMediaItems(dto: GroupChatMessageDto): List<GroupMediaUiItem> {
        // The mediaItems list takes priority, and the single legacy fields are read only when it
        // is empty. Items that map to null are dropped, so the result can be shorter than the
        // input.
        if (dto.mediaItems.isNotEmpty()) {
            return dto.mediaItems.mapNotNull { mapMediaItem(it) }
        }
        val key = dto.mediaStorageKey?.trim().orEmpty()
        // The legacy path needs a non-blank storage key.
        if (key.isEmpty()) return emptyList()
        return listOfNotNull(
            mapMediaItem(
                GroupChatMediaItemDto(
                    storageKey = key,
                    kind = dto.mediaKind,
                    mime = dto.mediaMime,
                    name = dto.mediaName,
                    size = dto.mediaSize,
                ),
            ),
        )
    }

    private fun mapMediaItem(item: GroupChatMediaItemDto): GroupMediaUiItem? {
        val storageKey = item.storageKey?.trim()?.takeIf { it.isNotEmpty() }
        val kind = item.kind?.trim()?.lowercase().orEmpty()
        val mime = item.mime?.trim()?.lowercase().orEmpty()
        val name = item.name
        val sizeLabel = formatSize(item.size)
        // The duration comes from the voice payload, then the audio payload, ignoring values of 0
        // or less; failing both, it is parsed from the file name.
        val durationFromPayload =
            item.voice?.durationMs?.takeIf { it > 0 } ?: item.audio?.durationMs?.takeIf { it > 0 }
        val durationMs =
            durationFromPayload ?: ru.lorrolia.app.data.voice.parseVoiceDurationMsFromFileName(name)
        return when {
            kind == "voice" ->
                GroupMediaUiItem.Voice(
                    storageKey = storageKey,
                    durationMs = durationMs,
                    waveform = item.voice?.waveform,
                )
            kind == "music" || kind == "audio" ->
                GroupMediaUiItem.Music(
                    storageKey = storageKey,
                    title = item.audio?.title ?: name,
                    artist = item.audio?.artist,
                    durationMs = durationMs,
                    mime = item.mime,
                    name = name,
                )
            kind == "photo" || kind == "image" || mime.startsWith("image/") ->
                storageKey?.let { GroupMediaUiItem.Photo(it) }
            kind == "video" || mime.startsWith("video/") ->
                GroupMediaUiItem.Video(
                    storageKey = storageKey,
                    name = name,
                    sizeLabel = sizeLabel,
                )
            else ->
                GroupMediaUiItem.Document(
                    storageKey = storageKey,
                    name = name,
                    sizeLabel = sizeLabel,
                    mime = item.mime,
                )
        }
    }

    private fun resolveReceipt(dto: GroupChatMessageDto): GroupReceiptState =
        resolveReceiptFromFields(
            deliveredAt = dto.deliveredAt,
            readCount = dto.readCount,
            expectedReaders = dto.expectedReaders,
        )

    private fun resolveReceiptFromFields(
        deliveredAt: String?,
        readCount: Int?,
        expectedReaders: Int?,
    ): GroupReceiptState {
        val expected = expectedReaders ?: 0
        val read = readCount ?: 0
        return when {
            // ReadAll needs a positive expected count: with 0 expected and 5 read, the state falls
            // through to Delivered or Sent.
            expected > 0 && read >= expected -> GroupReceiptState.ReadAll
            !deliveredAt.isNullOrBlank() -> GroupReceiptState.Delivered
            else -> GroupReceiptState.Sent
        }
    }

    private fun formatTime(millis: Long?): String {
        if (millis == null || millis <= 0L) return ""
        // Formats the time as 24-hour in the default time zone.
        val fmt = SimpleDateFormat("HH:mm", Locale("ru"))
        return fmt.format(Date(millis))
    }

    private fun dayKey(millis: Long?): String? {
        if (millis == null || millis <= 0L) return null
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        // Calendar months start at 0, so month index 2 gives "03" in the year-month-day key.
        return String.format("%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    }

    private fun dayLabel(millis: Long?): String {
        if (millis == null || millis <= 0L) return ""
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        val today = Calendar.getInstance()
        // Calendar.add rolls over month and year, so on the first day of a year "yesterday" falls
        // in the previous year.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return when {
            sameDay(cal, today) -> "Сегодня"
            sameDay(cal, yesterday) -> "Вчера"
            else -> SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(millis))
        }
    }

    /**
     * Compares year and day of year, which together identify a single calendar day.
     */
    private fun sameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    private fun formatSize(bytes: Long?): String? {
        if (bytes == null || bytes <= 0L) return null
        if (bytes < 1024) return "$bytes Б"
        val kb = bytes / 1024.0
        // 1536 bytes gives 1.5 KB, which "%.0f" rounds to "2 КБ", and 5242880 bytes gives "5.0
        // МБ". Locale.US keeps the decimal separator a dot.
        if (kb < 1024) return String.format(Locale.US, "%.0f КБ", kb)
        return String.format(Locale.US, "%.1f МБ", kb / 1024.0)
    }

    /**
     * A JSON null prints as null, while a JSON string "null" prints with quotes and so does not
     * match.
     */
    private fun JsonElement.isJsonNull(): Boolean = this.toString().equals("null", ignoreCase = true)
}
