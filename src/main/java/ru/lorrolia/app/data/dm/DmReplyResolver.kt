/*
 * Builds the quoted-reply preview (author plus snippet) for each message in a direct-message list.
 * resolveReplyPreviews indexes messages by id, finds each reply's target in the same list and
 * passes it to deriveReplyPreviewFromTarget. That method chooses between text derived from the
 * target's content, via previewTextFromContent and mediaLabel, and the reply preview the message
 * already carries. isEncryptedPlaceholder drives that choice, so a readable fallback beats
 * encrypted placeholder text. The object keeps no state, and ids are compared only after
 * DmMessageMapper.normalizeId.
 */
package ru.lorrolia.app.data.dm

import ru.lorrolia.app.data.voice.VoiceLegacyFallbackText
import ru.lorrolia.app.feature.dm.DmMediaUiItem
import ru.lorrolia.app.feature.dm.DmMessageContent
import ru.lorrolia.app.feature.dm.DmMessageUiModel
import ru.lorrolia.app.feature.dm.DmReplyUi

object DmReplyResolver {
    const val SELF_AUTHOR = "Вы"
    const val UNAVAILABLE = "Сообщение недоступно"
    const val LABEL_PHOTO = "Фото"
    const val LABEL_VIDEO = "Видео"
    const val LABEL_VOICE = "Голосовое сообщение"
    const val LABEL_MUSIC = "Музыка"
    const val LABEL_FILE = "Файл"
    const val LABEL_ATTACHMENT = "Вложение"

    fun resolveReplyPreviews(
        messages: List<DmMessageUiModel>,
        currentUserId: String,
        peerDisplayName: String,
    ): List<DmMessageUiModel> {
        if (messages.isEmpty()) return messages
        val messagesById = messages.associateBy { it.id }
        val me = DmMessageMapper.normalizeId(currentUserId)
        val peerName = peerDisplayName.trim().ifEmpty { "Сообщение" }
        return messages.map { message ->
            val replyId = DmMessageMapper.normalizeId(message.replyToMessageId)
            // Messages with no reply id, or that reply to themselves, are returned as they are. So
            // are replies whose target is not in this list, and these keep whatever preview they
            // already had.
            if (replyId.isEmpty() || replyId == message.id) return@map message
            val target = messagesById[replyId] ?: return@map message
            val preview = deriveReplyPreviewFromTarget(
                target = target,
                fallback = message.reply,
                currentUserId = me,
                peerDisplayName = peerName,
            )
            // When the derived preview equals the current one, the original message object is
            // returned rather than a copy.
            if (preview == message.reply) message else message.copy(reply = preview)
        }
    }

    fun deriveReplyPreviewFromTarget(
        target: DmMessageUiModel,
        fallback: DmReplyUi?,
        currentUserId: String,
        peerDisplayName: String,
    ): DmReplyUi {
        // The preview is chosen by priority: readable target text, then a meaningful fallback,
        // then the target's placeholder text, then any fallback, then UNAVAILABLE. For example, a
        // target with text "[E2EE]" maps to the lock label, so a fallback "Привет" wins over it.
        val author = resolveAuthor(target, currentUserId, peerDisplayName, fallback)
        val targetPreview = previewTextFromContent(target.content)
        if (targetPreview != null && !isEncryptedPlaceholder(targetPreview)) {
            return DmReplyUi(author, targetPreview)
        }
        if (isMeaningfulFallback(fallback)) {
            return DmReplyUi(
                senderName = authorFromFallbackOr(author, fallback),
                previewText = fallback!!.previewText,
            )
        }
        if (targetPreview != null) {
            return DmReplyUi(author, targetPreview)
        }
        if (fallback != null) {
            return DmReplyUi(
                senderName = authorFromFallbackOr(author, fallback),
                previewText = fallback.previewText,
            )
        }
        return DmReplyUi(author, UNAVAILABLE)
    }

    fun previewTextFromContent(content: DmMessageContent): String? = when (content) {
        is DmMessageContent.Text -> content.text.trim().takeIf { it.isNotEmpty() }?.let { text ->
            if (isEncryptedPlaceholder(text)) "🔒 Зашифрованное сообщение" else text
        }
        is DmMessageContent.Media -> {
            val caption = content.caption.orEmpty().trim()
            // E2EE items flagged as voice count as voice, just like plain Voice items.
            val hasVoice = content.items.any { it is DmMediaUiItem.Voice || (it is DmMediaUiItem.E2ee && it.isVoice) }
            when {
                // A caption is dropped in favour of the media label when it is blank, looks
                // encrypted, or is a legacy voice hint on voice media.
                caption.isNotEmpty() && !isEncryptedPlaceholder(caption) &&
                    !(hasVoice && VoiceLegacyFallbackText.isLegacyHint(caption)) -> caption
                else -> mediaLabel(content.items)
            }
        }
        is DmMessageContent.Call -> content.call.title
        is DmMessageContent.Gift -> "🎁 Подарок: ${content.name}"
        is DmMessageContent.Forward -> content.bodyText.orEmpty().trim()
            .takeIf { it.isNotEmpty() && !isEncryptedPlaceholder(it) }
            ?: content.forward.snippet.takeIf { it.isNotBlank() }
            ?: "Переслано из канала"
        is DmMessageContent.EncryptedUnavailable -> "🔒 Зашифрованное сообщение"
        // null makes deriveReplyPreviewFromTarget fall through to the fallback or UNAVAILABLE.
        DmMessageContent.Unsupported -> null
    }

    private fun resolveAuthor(
        target: DmMessageUiModel,
        currentUserId: String,
        peerDisplayName: String,
        fallback: DmReplyUi?,
    ): String {
        val me = DmMessageMapper.normalizeId(currentUserId)
        val sender = DmMessageMapper.normalizeId(target.senderId)
        // An empty current user id never matches, so a blank id never yields SELF_AUTHOR.
        if (me.isNotEmpty() && sender == me) return SELF_AUTHOR
        // Any sender other than the current user gets the peer name. The fallback's sender name is
        // used only when the peer name is blank.
        if (peerDisplayName.isNotBlank()) return peerDisplayName
        val fallbackName = fallback?.senderName?.trim().orEmpty()
        if (fallbackName.isNotBlank()) return fallbackName
        return "Сообщение"
    }

    fun mediaLabel(items: List<DmMediaUiItem>): String {
        // Only the first item decides the label, so [Video, Image] yields "Видео".
        if (items.isEmpty()) return LABEL_ATTACHMENT
        return when (val first = items.first()) {
            is DmMediaUiItem.Image -> LABEL_PHOTO
            is DmMediaUiItem.Video -> LABEL_VIDEO
            is DmMediaUiItem.Voice -> LABEL_VOICE
            is DmMediaUiItem.Audio -> LABEL_MUSIC
            is DmMediaUiItem.File -> LABEL_FILE
            is DmMediaUiItem.E2ee -> first.kindLabel
        }
    }

    fun isEncryptedPlaceholder(text: String): Boolean {
        val value = text.trim()
        if (value.isEmpty()) return false
        if (value.equals("[E2EE]", ignoreCase = true)) return true
        // Matching is by substring. Any text containing the lock emoji, or "зашифрован" in any
        // case (such as "Сообщение ЗАШИФРОВАНО"), counts as a placeholder.
        if (value.contains("🔒")) return true
        if (value.contains("зашифрован", ignoreCase = true)) return true
        return value == "🔒 Зашифрованное сообщение"
    }

    fun isMeaningfulFallback(fallback: DmReplyUi?): Boolean {
        if (fallback == null) return false
        val preview = fallback.previewText.trim()
        if (preview.isEmpty()) return false
        if (isEncryptedPlaceholder(preview)) return false
        // A fallback that already reads UNAVAILABLE is not meaningful, so the target's own
        // placeholder text is preferred over it.
        return preview != UNAVAILABLE
    }

    // The preferred author wins; the fallback sender name is used only when it is blank.
    private fun authorFromFallbackOr(preferred: String, fallback: DmReplyUi?): String {
        if (preferred == SELF_AUTHOR) return preferred
        val fallbackName = fallback?.senderName?.trim().orEmpty()
        return preferred.ifBlank { fallbackName.ifEmpty { "Сообщение" } }
    }
}
