/*
 * Turns DM message DTOs into UI models and builds the chat list from them. map resolves the id,
 * time, direction and delivery state. mapContent then picks one content kind in a fixed order:
 * call, gift, channel forward, encrypted payload, then plain text and media. Encrypted content
 * depends on the decrypt result the caller supplies, and toEnvelope provides the fields for that
 * decryption. The list helpers insert date separators and merge pages by id, and the formatters
 * produce size, duration and time labels.
 */
package ru.lorrolia.app.data.dm

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.lorrolia.app.data.dialogs.DialogsMapper
import ru.lorrolia.app.data.e2ee.E2eeDecryptResult
import ru.lorrolia.app.data.e2ee.E2eeMessageEnvelopeDto
import ru.lorrolia.app.data.e2ee.E2eePlainPayload
import ru.lorrolia.app.data.e2ee.media.E2eeMediaKind
import ru.lorrolia.app.data.e2ee.media.E2eeMediaPayloadParser
import ru.lorrolia.app.data.voice.VoiceLegacyFallbackText
import ru.lorrolia.app.feature.dm.DmCallUi
import ru.lorrolia.app.feature.dm.DmChatListItem
import ru.lorrolia.app.feature.dm.DmDeliveryState
import ru.lorrolia.app.feature.dm.DmForwardUi
import ru.lorrolia.app.feature.dm.DmMediaUiItem
import ru.lorrolia.app.feature.dm.DmMessageContent
import ru.lorrolia.app.feature.dm.DmMessageDirection
import ru.lorrolia.app.feature.dm.DmMessageUiModel
import ru.lorrolia.app.feature.dm.DmReplyUi
import ru.lorrolia.app.feature.dm.E2eeUnavailableReason
import ru.lorrolia.app.feature.messages.MessageReactions
import ru.lorrolia.app.feature.messages.ForwardEnvelope

/** DTO → UI; direction строго по senderId текущего пользователя. */
object DmMessageMapper {
    /**
     * Both patterns are fixed, and the zone is applied on each call.
     */
    private val timeFmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm", Locale("ru"))
    private val dateFmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale("ru"))

    /**
     * Null becomes the empty string, so callers can compare and test ids without null checks.
     */
    fun normalizeId(raw: String?): String = raw?.trim().orEmpty()

    /**
     * A message is Outgoing only when both trimmed ids match and are non-empty. A blank senderId
     * is always Incoming, even when currentUserId is blank too.
     */
    fun direction(senderId: String?, currentUserId: String): DmMessageDirection =
        if (normalizeId(senderId) == normalizeId(currentUserId) && normalizeId(senderId).isNotEmpty()) {
            DmMessageDirection.Outgoing
        } else {
            DmMessageDirection.Incoming
        }

    fun map(
        dto: DmMessageDto,
        currentUserId: String,
        decryptResult: E2eeDecryptResult?,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): DmMessageUiModel? {
        val id = normalizeId(dto.id)
        // Messages without a usable id are dropped, because the merge helpers key on id.
        if (id.isEmpty()) return null

        val createdMillis = DialogsMapper.parseIsoMillis(dto.createdAt)
        // When millis is null, the time text is empty.
        val time = formatTime(createdMillis, zoneId)
        // Any non-blank updatedAt marks the message as edited.
        val edited = !dto.updatedAt.isNullOrBlank()
        val dir = direction(dto.senderId, currentUserId)
        // Delivery state exists only for outgoing messages. readAt is checked before deliveredAt,
        // so a message with both is Read.
        val delivery = if (dir is DmMessageDirection.Outgoing) {
            when {
                !dto.readAt.isNullOrBlank() -> DmDeliveryState.Read
                !dto.deliveredAt.isNullOrBlank() -> DmDeliveryState.Delivered
                else -> DmDeliveryState.Sent
            }
        } else null

        val content = mapContent(dto, dir, currentUserId, decryptResult)

        return DmMessageUiModel(
            id = id,
            direction = dir,
            createdAtIso = dto.createdAt,
            createdAtMillis = createdMillis,
            timeText = time,
            edited = edited,
            deliveryState = delivery,
            reply = mapReply(dto.replySnapshot),
            replyToMessageId = normalizeId(dto.replyToMessageId).ifEmpty { null },
            content = content,
            senderId = normalizeId(dto.senderId),
            reactions = MessageReactions.fromJson(dto.reactions),
            myReaction = dto.myReaction,
        )
    }

    /**
     * Copies only the encryption-related fields and the message type into the envelope; the plain
     * text and media fields are not included.
     */
    fun toEnvelope(dto: DmMessageDto): E2eeMessageEnvelopeDto =
        E2eeMessageEnvelopeDto(
            id = dto.id,
            e2ee = dto.e2ee,
            e2eeVersion = dto.e2eeVersion,
            ciphertext = dto.ciphertext,
            nonce = dto.nonce,
            ephemeralPublicKey = dto.ephemeralPublicKey,
            deviceBundle = dto.deviceBundle,
            messageType = dto.messageType,
        )

    fun mapContent(
        dto: DmMessageDto,
        direction: DmMessageDirection,
        currentUserId: String,
        decryptResult: E2eeDecryptResult?,
    ): DmMessageContent {
        val type = normalizeId(dto.messageType)
        // A call is detected either by messageType "call" or by a present call object. It takes
        // priority over every other content kind.
        if (type.equals("call", ignoreCase = true) || dto.call != null) {
            return DmMessageContent.Call(
                mapCall(dto.call, direction, currentUserId, dto.senderId),
            )
        }

        val giftDto = dto.gift
        // A gift needs both the gift object and messageType "gift". With a blank giftId the
        // message falls through to the later checks.
        if (giftDto != null && normalizeId(dto.messageType).equals("gift", ignoreCase = true)) {
            val transferId = giftDto.giftId.orEmpty()
            if (transferId.isNotBlank()) {
                return DmMessageContent.Gift(
                    giftId = transferId,
                    name = giftDto.name?.takeIf { it.isNotBlank() } ?: "Подарок",
                    icon = giftDto.icon?.takeIf { it.isNotBlank() } ?: "🎁",
                    rarity = giftDto.rarity ?: "common",
                    serial = giftDto.serial,
                    limit = giftDto.limit,
                    message = giftDto.message.orEmpty(),
                    rowId = giftDto.id,
                    voiceMs = giftDto.voiceMs?.takeIf { it > 0 },
                )
            }
        }

        val forwardDto = dto.forwardPost
        if (forwardDto != null) {
            // For an encrypted message the body text comes from the decrypted payload; otherwise
            // it comes from the plain text field.
            val text = resolvePlainOrDecryptedText(dto, decryptResult)
            val title = forwardDto.channelTitle.orEmpty().trim().ifEmpty { "Канал" }
            // The snippet falls back in this order: snippet, then the forwarded text, then a fixed
            // placeholder.
            val snippet = forwardDto.snippet?.trim()?.takeIf { it.isNotEmpty() }
                ?: forwardDto.text.orEmpty().trim().ifEmpty { "Переслано из канала" }
            // Only media entries with a non-blank storage key are counted.
            val mediaCount = forwardDto.mediaItems.count { !it.storageKey.isNullOrBlank() }
            val forward = DmForwardUi(
                channelTitle = title,
                snippet = snippet,
                mediaCount = mediaCount,
            )
            return DmMessageContent.Forward(
                forward = forward,
                bodyText = text?.takeIf { it.isNotBlank() },
            )
        }

        // Every message flagged e2ee returns inside this block, so its plain text and media fields
        // are never read.
        if (dto.e2ee == true) {
            return when (decryptResult) {
                is E2eeDecryptResult.Success -> {
                    val text = decryptResult.payload.text
                    val media = mapE2eeMediaItems(normalizeId(dto.id), decryptResult.payload)
                    val voiceMedia = media.any { item -> item is DmMediaUiItem.Voice } ||
                        media.any { item -> item is DmMediaUiItem.E2ee && item.isVoice }
                    val displayCaption = VoiceLegacyFallbackText.displayCaptionForVoiceMessage(
                        rawText = text,
                        hasVoiceMedia = voiceMedia,
                    )
                    // The helper's caption wins. Raw text is shown only when the helper gives
                    // nothing and there is no media. No caption, no text and no media yields
                    // Generic unavailable.
                    when {
                        !displayCaption.isNullOrBlank() && media.isNotEmpty() ->
                            DmMessageContent.Media(displayCaption, media)
                        displayCaption.isNullOrBlank() && media.isNotEmpty() ->
                            DmMessageContent.Media(null, media)
                        !displayCaption.isNullOrBlank() ->
                            DmMessageContent.Text(displayCaption)
                        !text.isNullOrBlank() && media.isEmpty() ->
                            DmMessageContent.Text(text)
                        else ->
                            DmMessageContent.EncryptedUnavailable(E2eeUnavailableReason.Generic)
                    }
                }
                // A missing decrypt result, or one saying the message is not encrypted, both map
                // to Generic for a message flagged e2ee.
                null -> DmMessageContent.EncryptedUnavailable(E2eeUnavailableReason.Generic)
                E2eeDecryptResult.NotE2ee ->
                    DmMessageContent.EncryptedUnavailable(E2eeUnavailableReason.Generic)
                // All decoding, identity and key failures collapse into CryptoFailure. Unsupported
                // version and missing device envelope keep their own reasons.
                E2eeDecryptResult.MissingEnvelope,
                E2eeDecryptResult.MalformedPayload,
                E2eeDecryptResult.NoIdentity,
                E2eeDecryptResult.AuthenticationFailed,
                E2eeDecryptResult.InvalidKeyLength,
                E2eeDecryptResult.InvalidNonceLength,
                E2eeDecryptResult.InvalidBase64,
                ->
                    DmMessageContent.EncryptedUnavailable(E2eeUnavailableReason.CryptoFailure)
                E2eeDecryptResult.UnsupportedVersion ->
                    DmMessageContent.EncryptedUnavailable(E2eeUnavailableReason.Unsupported)
                E2eeDecryptResult.NoEnvelopeForDevice ->
                    DmMessageContent.EncryptedUnavailable(E2eeUnavailableReason.MissingDeviceEnvelope)
            }
        }

        val plain = dto.text?.takeIf { it.isNotBlank() }
        val media = mediaItemsFromDto(dto)
        val voiceMedia = media.any { item -> item is DmMediaUiItem.Voice } ||
            media.any { item -> item is DmMediaUiItem.E2ee && item.isVoice }
        val displayCaption = VoiceLegacyFallbackText.displayCaptionForVoiceMessage(
            rawText = plain,
            hasVoiceMedia = voiceMedia,
        )
        // Unlike the encrypted path, media is shown here even when the caption is null.
        // Unsupported is returned only when there is neither media nor text.
        return when {
            media.isNotEmpty() ->
                DmMessageContent.Media(displayCaption, media)
            !displayCaption.isNullOrBlank() ->
                DmMessageContent.Text(displayCaption)
            !plain.isNullOrBlank() -> DmMessageContent.Text(plain)
            else -> DmMessageContent.Unsupported
        }
    }

    /**
     * For encrypted messages only a successful decrypt yields text, and any failure gives null.
     */
    private fun resolvePlainOrDecryptedText(
        dto: DmMessageDto,
        decryptResult: E2eeDecryptResult?,
    ): String? =
        if (dto.e2ee == true) {
            (decryptResult as? E2eeDecryptResult.Success)?.payload?.text
        } else {
            dto.text
        }

    fun mapReply(snapshot: DmReplySnapshotDto?): DmReplyUi? {
        if (snapshot == null) return null
        val sender = snapshot.senderName?.trim().orEmpty().ifEmpty { "Сообщение" }
        val text = snapshot.text?.trim().orEmpty()
        // Snapshot text that contains the E2EE marker, a lock emoji or the stem checked by
        // looksLikeLock is replaced by a fixed encrypted placeholder instead of its raw text.
        val preview = when {
            text.contains("[E2EE]", ignoreCase = true) || text.contains("🔒") || looksLikeLock(text) ->
                "🔒 Зашифрованное сообщение"
            text.isNotEmpty() -> text
            snapshot.hasMedia == true -> "Вложение"
            else -> "Сообщение"
        }
        return DmReplyUi(senderName = sender, previewText = preview)
    }

    private fun mediaItemsFromDto(dto: DmMessageDto): List<DmMediaUiItem> {
        // The mediaItems list wins. The single legacy media fields are used only when that list is
        // empty and a storage key is set.
        val raw = when {
            dto.mediaItems.isNotEmpty() -> dto.mediaItems
            !dto.mediaStorageKey.isNullOrBlank() ->
                listOf(
                    DmMediaItemDto(
                        storageKey = dto.mediaStorageKey,
                        kind = dto.mediaKind,
                        mime = dto.mediaMime,
                        name = dto.mediaName,
                        size = dto.mediaSize,
                    ),
                )
            else -> emptyList()
        }
        // Entries that map to null are dropped, so the result can be shorter than the input.
        return raw.mapNotNull(::mapMediaItem)
    }

    private fun mapMediaItem(item: DmMediaItemDto): DmMediaUiItem? {
        val kind = item.kind?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val mime = item.mime?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val storageKey = item.storageKey?.trim()
        val sizeLabel = formatMediaSize(item.size)

        // Branch order matters, and kind is checked before mime. An image without a storage key is
        // dropped, while a video keeps a null key. A kind of "voice" becomes Voice even with an
        // audio mime, because that branch comes before the audio one.
        return when {
            kind == "image" || mime.startsWith("image/") ->
                if (!storageKey.isNullOrBlank()) DmMediaUiItem.Image(storageKey) else null
            kind == "video" || mime.startsWith("video/") ->
                DmMediaUiItem.Video(
                    storageKey = storageKey,
                    name = item.name,
                    sizeLabel = sizeLabel,
                )
            kind == "voice" || kind == "audio/voice" ->
                DmMediaUiItem.Voice(
                    durationLabel = item.audio?.durationMs?.let(::formatDurationMs),
                )
            kind == "audio" || mime.startsWith("audio/") ->
                DmMediaUiItem.Audio(
                    title = item.audio?.title ?: item.name,
                    artist = item.audio?.artist,
                    durationLabel = item.audio?.durationMs?.let(::formatDurationMs),
                    storageKey = storageKey?.takeIf { it.isNotBlank() },
                    durationMs = item.audio?.durationMs,
                    mime = item.mime,
                    name = item.name,
                )
            // A non-null storage key counts even when it is blank. An item with neither a key nor
            // a name is dropped.
            storageKey != null || !item.name.isNullOrBlank() ->
                DmMediaUiItem.File(
                    name = item.name ?: "Файл",
                    sizeLabel = sizeLabel,
                    mime = item.mime,
                )
            else -> null
        }
    }

    private fun formatDurationMs(ms: Long): String? {
        if (ms < 0L) return null
        // Seconds are truncated: 90500 ms gives 90 s, shown as "1:30".
        return formatDuration((ms / 1000L).toInt())
    }

    private fun mapE2eeMediaItems(
        messageId: String,
        payload: E2eePlainPayload,
    ): List<DmMediaUiItem> {
        if (payload.mediaElements.isEmpty()) return emptyList()
        // An empty message id is replaced by "unknown" before parsing.
        return E2eeMediaPayloadParser.parseItems(
            messageId = messageId.ifEmpty { "unknown" },
            elements = payload.mediaElements,
        ).map { descriptor ->
            val ref = E2eeMediaPayloadParser.toRef(descriptor)
            // wipeSecrets is called right after toRef, so the UI item is built only from the ref's
            // fields.
            descriptor.wipeSecrets()
            DmMediaUiItem.E2ee(
                mediaId = ref.mediaId,
                kindLabel = E2eeMediaPayloadParser.kindLabel(ref.kind),
                displayName = ref.displayName,
                sizeLabel = formatMediaSize(ref.originalSize),
                isPhoto = ref.kind == E2eeMediaKind.PHOTO,
                isVoice = ref.kind == E2eeMediaKind.VOICE,
                voiceDurationMs = ref.voiceDurationMs,
                voiceWaveform = ref.voiceWaveform,
                isMusic = ref.kind == E2eeMediaKind.MUSIC,
                audioTitle = ref.audioTitle,
                audioArtist = ref.audioArtist,
                mime = ref.mime,
            )
        }
    }

    fun formatMediaSize(size: Long?): String? {
        // Units are binary. For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and 1572864
        // gives "1.5 MB". Locale.US keeps the dot as the decimal separator.
        if (size == null || size < 0) return null
        if (size < 1024) return "$size B"
        val kb = size / 1024.0
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb)
        val gb = mb / 1024.0
        return String.format(Locale.US, "%.2f GB", gb)
    }

    fun mapCall(
        call: DmCallDto?,
        direction: DmMessageDirection,
        currentUserId: String,
        senderId: String?,
    ): DmCallUi {
        val rawResult = call?.result?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // "missed" is treated as no_answer, and an absent or blank result as failed. callTitle
        // shows failed with its default title.
        val result = when (rawResult) {
            "missed" -> "no_answer"
            "" -> "failed"
            else -> rawResult
        }
        // The caller falls back to the message sender, and the message direction is used only when
        // both are blank. Example: a callerUserId equal to the current user makes the call
        // outgoing, even inside an Incoming message.
        val callerId = normalizeId(call?.callerUserId).ifEmpty { normalizeId(senderId) }
        val selfId = normalizeId(currentUserId)
        val isOutgoing = if (callerId.isNotEmpty()) {
            callerId == selfId
        } else {
            direction is DmMessageDirection.Outgoing
        }
        val title = callTitle(result, isOutgoing)
        // A duration is shown only for completed calls, and a null or negative duration gives
        // null.
        val duration = if (result == "completed") formatDuration(call?.durationSeconds) else null
        return DmCallUi(
            title = title,
            durationText = duration,
            outgoing = isOutgoing,
        )
    }

    /**
     * Unknown results, including "failed", get the default title.
     */
    fun callTitle(result: String, isOutgoing: Boolean): String = when (result) {
        "completed" -> if (isOutgoing) "Исходящий звонок" else "Входящий звонок"
        "busy" -> "Собеседник занят"
        "offline" -> "Собеседник не в сети"
        "no_answer" -> if (isOutgoing) "Нет ответа" else "Пропущенный звонок"
        "declined" -> "Звонок отклонён"
        "cancelled" -> "Звонок отменён"
        "voice_session_active" ->
            if (isOutgoing) "Исходящий звонок" else "Входящий звонок"
        else -> "Звонок не состоялся"
    }

    /**
     * Hours appear only when non-zero: 3725 s gives "1:02:05", and 65 s gives "1:05".
     */
    fun formatDuration(seconds: Int?): String? {
        if (seconds == null || seconds < 0) return null
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }

    private fun formatTime(millis: Long?, zoneId: ZoneId): String {
        if (millis == null) return ""
        return Instant.ofEpochMilli(millis).atZone(zoneId).format(timeFmt)
    }

    fun formatDateSeparatorLabel(
        createdAtMillis: Long?,
        zoneId: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zoneId),
    ): String? {
        val millis = createdAtMillis ?: return null
        // The message's local date in zoneId is compared with today, which defaults to the current
        // date in that zone.
        val date = Instant.ofEpochMilli(millis).atZone(zoneId).toLocalDate()
        return when {
            date == today -> "Сегодня"
            date == today.minusDays(1) -> "Вчера"
            else -> date.format(dateFmt)
        }
    }

    /** Collapse consecutive same-day messages under one date separator. */
    internal fun buildListItems(
        messages: List<DmMessageUiModel>,
        zoneId: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zoneId),
    ): List<DmChatListItem> {
        if (messages.isEmpty()) return emptyList()
        val out = ArrayList<DmChatListItem>(messages.size + 8)
        // Holds the ISO local date of the last day that got a separator.
        var lastDayKey: String? = null
        for (msg in messages) {
            val label = formatDateSeparatorLabel(msg.createdAtMillis, zoneId, today)
            val dayKey = msg.createdAtMillis?.let {
                Instant.ofEpochMilli(it).atZone(zoneId).toLocalDate().toString()
            } ?: "unknown"
            // A separator is added whenever a labelled message's day differs from the last
            // separated day. A message with null millis gets no label, so it gets no separator and
            // leaves lastDayKey unchanged. Input order is kept as given, so an unsorted list can
            // show the same day more than once.
            if (label != null && dayKey != lastDayKey) {
                out += DmChatListItem.DateSeparator(label = label)
                lastDayKey = dayKey
            }
            out += DmChatListItem.Message(msg)
        }
        return out
    }

    fun dedupeAsc(
        existing: List<DmMessageUiModel>,
        incomingAsc: List<DmMessageUiModel>,
    ): List<DmMessageUiModel> {
        // When either input is empty, the other list itself is returned, not a copy.
        if (incomingAsc.isEmpty()) return existing
        if (existing.isEmpty()) return incomingAsc
        val seen = HashSet<String>(existing.size * 2)
        for (m in existing) seen.add(m.id)
        val merged = ArrayList<DmMessageUiModel>(incomingAsc.size + existing.size)
        // Incoming messages whose id already exists are dropped, and so are repeated ids within
        // the incoming list. The survivors go before all existing messages, in their own order.
        // Example: existing [b, c] and incoming [a, b] give [a, b, c], keeping the existing b.
        for (m in incomingAsc) {
            if (seen.add(m.id)) merged += m
        }
        merged += existing
        return merged
    }

    /** Prepend older page (asc) before current asc list, deduped. */
    fun prependAsc(
        existing: List<DmMessageUiModel>,
        olderAsc: List<DmMessageUiModel>,
    ): List<DmMessageUiModel> {
        if (olderAsc.isEmpty()) return existing
        if (existing.isEmpty()) return olderAsc
        val seen = HashSet<String>(existing.size * 2)
        for (m in existing) seen.add(m.id)
        val merged = ArrayList<DmMessageUiModel>(olderAsc.size + existing.size)
        // This is the same merge as dedupeAsc: older entries not already present go first, and
        // existing entries follow unchanged.
        for (m in olderAsc) {
            if (seen.add(m.id)) merged += m
        }
        merged += existing
        return merged
    }

    private fun looksLikeLock(text: String): Boolean =
        text.contains("зашифрован", ignoreCase = true)
}

/**
 * Gives a one-line preview. Text goes through ForwardEnvelope.plainPreview, media shows its
 * caption or a fixed attachment label, and a forward shows its body or snippet. Calls, gifts and
 * any other content get a generic label.
 */
fun DmMessageMapper.previewText(message: DmMessageUiModel): String = when (val content = message.content) {
    is DmMessageContent.Text -> ForwardEnvelope.plainPreview(content.text)
    is DmMessageContent.Media -> content.caption?.takeIf(String::isNotBlank) ?: "Вложение"
    is DmMessageContent.Forward -> content.bodyText ?: content.forward.snippet
    else -> "Сообщение"
}
