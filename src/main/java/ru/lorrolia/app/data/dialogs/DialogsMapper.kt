/*
 * Turns direct-message, group and channel DTOs into DialogListItem rows for one dialog list, then
 * merges, sorts and filters those rows. Each map function builds a kind-prefixed stable key, a
 * title with fallbacks, a subtitle preview and sortAtMillis parsed from ISO timestamps through
 * parseIsoMillis. mergeAndSort puts the three lists into one order, and filterByQuery narrows it
 * by title. The object keeps no state, so calls can come in any order. DM subtitles go through
 * formatDmPreview, which tries decrypted text, encryption markers, message type and then text
 * heuristics.
 */
package ru.lorrolia.app.data.dialogs

import java.time.Instant
import org.json.JSONObject
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.DialogListItem

/**
 * Чистое сопоставление с [DialogListItem] и сортировка/поиск.
 */
object DialogsMapper {

    private const val EMPTY_FRIEND_TEXT = "Пока нет сообщений"

    /** Slug официального новостного канала. */
    private const val OFFICIAL_NEWS_SLUG = "novosti-lorrolia"

    /**
     * Trimmed and lowercased, so " Novosti-LORROLIA " also matches.
     */
    fun isOfficialNewsChannelSlug(slug: String?): Boolean =
        slug?.trim()?.lowercase() == OFFICIAL_NEWS_SLUG

    /**
     * A nickname is used only for peers whose trimmed, lowercased level is "premium" and whose
     * nickname is non-blank. Otherwise the display id is used, and the raw peerId is the last
     * fallback, so the result is never empty unless peerId is.
     */
    fun dmDisplayName(dto: DmDialogDto): String {
        val level = dto.peerLevel?.trim()?.lowercase().orEmpty()
        val nick = dto.peerNickname?.trim().orEmpty()
        if (level == "premium" && nick.isNotEmpty()) return nick
        val disp = dto.peerDisplayId?.trim().orEmpty()
        if (disp.isNotEmpty()) return disp
        return dto.peerId
    }

    /**
     * The checks run in priority order, and the first match wins: missing message, decrypted text,
     * encryption flags, message type, then heuristics on the plain text.
     */
    fun formatDmPreview(
        last: DmLastMessageDto?,
        decryptedPreview: String? = null,
    ): String {
        if (last == null) return EMPTY_FRIEND_TEXT
        val dec = decryptedPreview?.trim().orEmpty()
        // A non-blank decrypted preview wins even when the message is flagged e2ee or carries
        // ciphertext.
        if (dec.isNotEmpty()) return dec
        // Без расшифрованного текста E2EE-сообщение или шифротекст не показываем
        if (last.e2ee == true || !last.ciphertext.isNullOrBlank()) {
            return "Зашифрованное сообщение"
        }
        // The type is trimmed and lowercased before matching. A blank or unknown type falls
        // through to the text checks below. For "media", the text is classified, and "Вложение" is
        // the fallback.
        when (last.messageType?.trim()?.lowercase().orEmpty()) {
            "image" -> return "Фото"
            "photo" -> return "Фото"
            "video" -> return "Видео"
            "music", "audio_track" -> return "Музыка"
            "file", "document", "attachment" -> return "Файл"
            "voice", "voice_message", "audio" -> return "Голосовое сообщение"
            "voice_call", "video_call", "call", "call_card" -> return formatCallPreview(last.text)
            "media" -> return formatMediaFromText(last.text) ?: "Вложение"
        }
        val t = last.text?.trim().orEmpty()
        if (t.isEmpty()) return EMPTY_FRIEND_TEXT
        if (t == EMPTY_FRIEND_TEXT) return EMPTY_FRIEND_TEXT
        // Call detection runs before the encryption check. So a JSON object that mentions both
        // "call" and "ciphertext" is shown as a call.
        if (looksLikeCallPayload(t)) return formatCallPreview(t)
        if (looksLikeEncryptedPayload(t)) return "Зашифрованное сообщение"
        // Text that matches no media marker is shown unchanged as the preview.
        return formatMediaFromText(t) ?: t
    }

    fun mapDm(
        dto: DmDialogDto,
        decryptedPreview: String? = null,
    ): DialogListItem {
        val lastCreated = dto.lastMessage?.createdAt
        // A missing or unparseable time becomes 0, which places the dialog after all timed,
        // unpinned dialogs in mergeAndSort.
        val sortAt = parseIsoMillis(lastCreated) ?: 0L
        return DialogListItem(
            stableKey = "dm:${dto.peerId}",
            kind = DialogKind.Direct,
            navigationId = dto.peerId,
            title = dmDisplayName(dto),
            subtitle = formatDmPreview(dto.lastMessage, decryptedPreview),
            avatarKey = dto.peerAvatarKey?.takeIf { it.isNotBlank() },
            timestampIso = lastCreated,
            unreadCount = dto.unreadCount ?: 0,
            sortAtMillis = sortAt,
        )
    }

    /**
     * The group counts as private when its access type is "private", "closed" or "invite". The
     * title falls back to the id, and the subtitle falls back to a label based on isAdvanced.
     */
    fun mapGroup(dto: GroupChatDto): DialogListItem {
        val advanced = dto.isAdvanced == true
        val access = dto.accessType?.trim()?.lowercase().orEmpty()
        val isPrivate = access == "private" || access == "closed" || access == "invite"
        return DialogListItem(
            stableKey = "gc:${dto.id}",
            kind = DialogKind.Group,
            navigationId = dto.id,
            title = dto.title?.trim().orEmpty().ifEmpty { dto.id },
            subtitle = dto.lastActivityPreview?.takeIf { it.isNotBlank() }
                ?: if (advanced) "Форум" else "Групповой чат",
            avatarKey = dto.avatarStorageKey?.takeIf { it.isNotBlank() },
            timestampIso = dto.lastActivityAt,
            unreadCount = dto.unreadCount,
            isAdvanced = advanced,
            slug = dto.slug,
            isPrivate = isPrivate,
            sortAtMillis = latestMillis(dto.lastActivityAt, dto.createdAt),
        )
    }

    /** Наибольшее из времён в миллисекундах; нераспознанные считаются 0. */
    private fun latestMillis(vararg isoTimes: String?): Long {
        // Unparseable values count as 0. For example, (null, a valid time T) gives max 0 first,
        // then T, so the result is T.
        if (isoTimes.isEmpty()) return 0L
        var max = parseIsoMillis(isoTimes[0]) ?: 0L
        for (i in 1 until isoTimes.size) {
            val t = parseIsoMillis(isoTimes[i]) ?: 0L
            if (max < t) max = t
        }
        return max
    }

    /**
     * The official news slug overrides the title and the default subtitle, and sets pinnedFirst.
     */
    fun mapChannel(dto: ChannelDto): DialogListItem {
        val officialNews = isOfficialNewsChannelSlug(dto.slug)
        val role = when (dto.membership?.trim()?.lowercase().orEmpty()) {
            "owner" -> "Вы владелец"
            "subscriber" -> "Подписка"
            else -> "Канал"
        }
        val access = dto.accessType?.trim()?.lowercase().orEmpty()
        // Unlike groups, an "invite" access type does not mark a channel private here. The
        // isPrivate flag alone is enough, though.
        val isPrivate = dto.isPrivate == true || access == "private" || access == "closed"
        return DialogListItem(
            stableKey = "ch:${dto.id}",
            kind = DialogKind.Channel,
            navigationId = dto.id,
            title = if (officialNews) "Новости LORROLIA" else (dto.title?.trim().orEmpty().ifEmpty { dto.id }),
            subtitle = dto.lastActivityPreview?.takeIf { it.isNotBlank() }
                ?: if (officialNews) "Официальный канал" else role,
            avatarKey = dto.avatarStorageKey?.takeIf { it.isNotBlank() },
            timestampIso = dto.lastActivityAt,
            unreadCount = dto.unreadCount,
            membership = dto.membership,
            slug = dto.slug,
            isPrivate = isPrivate,
            sortAtMillis = latestMillis(dto.lastActivityAt, dto.createdAt),
            pinnedFirst = officialNews,
        )
    }

    /**
     * Descending on the Boolean puts pinned items (true) first, then newest sortAtMillis. Ties are
     * broken by stableKey ascending, so equal-time items get a fixed order.
     */
    fun mergeAndSort(
        dms: List<DialogListItem>,
        groups: List<DialogListItem>,
        channels: List<DialogListItem>,
    ): List<DialogListItem> =
        (dms + groups + channels).sortedWith(
            compareByDescending<DialogListItem> { it.pinnedFirst }
                .thenByDescending { it.sortAtMillis }
                .thenBy { it.stableKey },
        )

    /**
     * The query is trimmed. A blank query returns the input list itself. Otherwise the match is a
     * case-insensitive substring test on the title only.
     */
    fun filterByQuery(
        items: List<DialogListItem>,
        query: String,
    ): List<DialogListItem> {
        val q = query.trim()
        if (q.isEmpty()) return items
        return items.filter { it.title.contains(q, ignoreCase = true) }
    }

    /**
     * Blank input gives null. If Instant.parse throws, tryParseLooseIso decides the result, and it
     * returns null.
     */
    fun parseIsoMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return try {
            Instant.parse(normalizeIso(iso)).toEpochMilli()
        } catch (_: Throwable) {
            tryParseLooseIso(iso)
        }
    }

    /** Время без зоны считается UTC. */
    private fun normalizeIso(raw: String): String {
        val t = raw.trim()
        // A value ending in "Z" is kept. So is one with any '+' or a trailing "±hh:mm" offset such
        // as "-05:00". Anything else gets "Z" appended and is read as UTC.
        if (t.endsWith("Z")) return t
        if (t.contains('+') || Regex("[+-]\\d{2}:\\d{2}\$").containsMatchIn(t)) {
            return t
        }
        return t + "Z"
    }

    private fun tryParseLooseIso(raw: String): Long? = null

    /**
     * The text counts as encrypted when it contains "ciphertext" in any case or a quoted "nonce"
     * key. It also counts when it is over 80 characters made only of letters, digits, '+', '/',
     * '=' and whitespace.
     */
    private fun looksLikeEncryptedPayload(text: String): Boolean {
        if (text.contains("ciphertext", ignoreCase = true)) return true
        if (text.contains("\"nonce\"")) return true
        if (text.length > 80 && text.matches(Regex("^[A-Za-z0-9+/=\\s]+\$"))) return true
        return false
    }

    /**
     * Only text that starts with "{" qualifies. It must also mention "call", "direction" or
     * "status" in any case.
     */
    private fun looksLikeCallPayload(text: String): Boolean {
        val t = text.trim()
        if (!t.startsWith("{")) return false
        return t.contains("call", ignoreCase = true) ||
            t.contains("direction", ignoreCase = true) ||
            t.contains("status", ignoreCase = true)
    }

    private fun formatCallPreview(raw: String?): String {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return "Звонок"
        return try {
            val obj = JSONObject(text)
            // Each field is read from its main key first, falling back to the alternate key when
            // the first is blank.
            val status = obj.optString("status").ifBlank { obj.optString("callStatus") }
                .lowercase()
            val direction = obj.optString("direction").ifBlank { obj.optString("callDirection") }
                .lowercase()
            // Status takes precedence over direction. {"status":"missed","direction":"in"} gives
            // the missed-call label, and direction is used only for an unknown status.
            when (status) {
                "missed" -> "Пропущенный звонок"
                "rejected", "declined" -> "Звонок отклонён"
                "cancelled", "canceled" -> "Звонок отменён"
                "failed" -> "Не удалось подключиться"
                "error" -> "Ошибка звонка"
                "dropped", "interrupted" -> "Звонок прерван"
                else -> when (direction) {
                    "in", "incoming" -> "Входящий звонок"
                    "out", "outgoing" -> "Исходящий звонок"
                    else -> "Звонок"
                }
            }
        } catch (_: Throwable) {
            // When JSON parsing fails, the keywords are searched in plain text. "missed" is
            // checked before "outgoing" and "incoming".
            when {
                text.contains("missed", ignoreCase = true) -> "Пропущенный звонок"
                text.contains("outgoing", ignoreCase = true) -> "Исходящий звонок"
                text.contains("incoming", ignoreCase = true) -> "Входящий звонок"
                else -> "Звонок"
            }
        }
    }

    /**
     * The text is trimmed and lowercased, and the categories are tested in order: photo, video,
     * voice, music, file, media. Each can match a bracketed prefix such as "[photo", a Russian
     * word stem anywhere in the text, or an exact English word. A null result means the text is
     * not a media marker.
     */
    private fun formatMediaFromText(text: String?): String? {
        val t = text?.trim()?.lowercase().orEmpty()
        if (t.isEmpty()) return null
        if (t.startsWith("[photo") || t.contains("фото") || t == "photo" || t == "image") {
            return "Фото"
        }
        if (t.startsWith("[video") || t.contains("видео") || t == "video") {
            return "Видео"
        }
        if (t.startsWith("[voice") || t.contains("голос") || t == "voice") {
            return "Голосовое сообщение"
        }
        if (t.startsWith("[music") || t.contains("музык") || t == "music") {
            return "Музыка"
        }
        if (t.startsWith("[file") || t.contains("файл") || t == "file") {
            return "Файл"
        }
        if (t.startsWith("[media") || t == "attachment") {
            return "Вложение"
        }
        return null
    }
}
