/*
 * Builds the preview text for a dialog's last message. needsE2eeDecrypt decides whether decryption
 * is needed, and toEnvelope shapes the DTO for it. previewFromDecryptResult and previewFromPayload
 * turn the decrypted payload into text, while mediaLabelFromRawJson guesses an attachment label
 * from raw JSON.
 */
package ru.lorrolia.app.data.dialogs

import ru.lorrolia.app.data.e2ee.E2eeDecryptResult
import ru.lorrolia.app.data.e2ee.E2eeMessageEnvelopeDto
import ru.lorrolia.app.data.e2ee.E2eePlainPayload
import ru.lorrolia.app.data.e2ee.media.E2eeMediaPayloadParser
import ru.lorrolia.app.data.voice.VoiceLegacyFallbackText

/** Превью последнего сообщения диалога с учётом E2EE. */
object DialogsPreviewResolver {
    const val LOCKED = "Зашифрованное сообщение"
    const val ATTACHMENT = "Вложение"
    const val EMPTY = "Пока нет сообщений"

    /**
     * A message counts as encrypted if the e2ee flag is true or it has non-blank ciphertext, even
     * when the flag is missing.
     */
    fun needsE2eeDecrypt(last: DmLastMessageDto?): Boolean {
        if (last == null) return false
        if (last.e2ee == true) return true
        return !last.ciphertext.isNullOrBlank()
    }

    /**
     * A null e2ee flag becomes true, in line with needsE2eeDecrypt treating ciphertext alone as
     * encrypted.
     */
    fun toEnvelope(last: DmLastMessageDto): E2eeMessageEnvelopeDto =
        E2eeMessageEnvelopeDto(
            id = last.id,
            e2ee = last.e2ee ?: true,
            e2eeVersion = last.e2eeVersion,
            ciphertext = last.ciphertext,
            nonce = last.nonce,
            ephemeralPublicKey = last.ephemeralPublicKey,
            messageType = last.messageType,
        )

    /**
     * Non-Success results give null, not LOCKED.
     */
    fun previewFromDecryptResult(result: E2eeDecryptResult): String? =
        when (result) {
            is E2eeDecryptResult.Success -> previewFromPayload(result.payload)
            else -> null
        }

    fun previewFromPayload(payload: E2eePlainPayload): String? {
        val text = payload.text.trim()
        val mediaLabel =
            if (payload.mediaElements.isNotEmpty()) {
                // Only the first media element decides the label, and unrecognised kinds fall back
                // to ATTACHMENT.
                E2eeMediaPayloadParser.kindLabelFromElement(payload.mediaElements.first())
                    ?: ATTACHMENT
            } else {
                null
            }
        // Voice is detected from the label or by searching each element's toString for a voice
        // kind, in key=value or JSON spelling.
        val voiceKind = mediaLabel == "Голосовое сообщение" ||
            (
                payload.mediaElements.isNotEmpty() &&
                    payload.mediaElements.any { elem ->
                        val raw = elem.toString().lowercase()
                        "kind=voice" in raw || "\"kind\":\"voice\"" in raw || "\"kind\": \"voice\"" in raw
                    }
            )
        // Legacy voice hint text is replaced by the voice label.
        if (voiceKind && VoiceLegacyFallbackText.isLegacyHint(text)) {
            return "Голосовое сообщение"
        }
        // Real text wins over media, so a photo captioned "hi" previews as "hi". Placeholders such
        // as [E2EE] or text containing Зашифрованное count as no text.
        if (text.isNotEmpty() &&
            !text.equals("[E2EE]", ignoreCase = true) &&
            !text.contains("Зашифрованное", ignoreCase = true)
        ) {
            return text
        }
        if (mediaLabel != null) return mediaLabel
        // With no media, empty text gives EMPTY and placeholder text gives LOCKED.
        return if (text.isEmpty()) EMPTY else LOCKED
    }

    /** Тип вложения по сырому JSON без расшифровки. */
    fun mediaLabelFromRawJson(raw: String): String? {
        // Checks run in order on lowercased text, so kind beats mime: kind document with mime
        // image/png gives Файл.
        val l = raw.lowercase()
        return when {
            "\"kind\":\"photo\"" in l || "\"kind\": \"photo\"" in l ||
                "\"kind\":\"image\"" in l || "\"kind\": \"image\"" in l -> "Фото"

            "\"kind\":\"video\"" in l || "\"kind\": \"video\"" in l -> "Видео"
            "\"kind\":\"voice\"" in l || "\"kind\": \"voice\"" in l -> "Голосовое сообщение"
            "\"kind\":\"music\"" in l || "\"kind\": \"music\"" in l ||
                "\"kind\":\"audio\"" in l || "\"kind\": \"audio\"" in l -> "Музыка"

            "\"kind\":\"document\"" in l || "\"kind\": \"document\"" in l -> "Файл"
            "\"mime\":\"image/" in l || "\"mime\": \"image/" in l -> "Фото"
            "\"mime\":\"video/" in l || "\"mime\": \"video/" in l -> "Видео"
            "\"mime\":\"audio/" in l || "\"mime\": \"audio/" in l -> "Музыка"
            else -> null
        }
    }

}
