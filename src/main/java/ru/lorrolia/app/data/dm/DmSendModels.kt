/*
 * Prepares outgoing direct messages. It creates temporary local ids for messages the server has
 * not confirmed yet, trims and caps text and captions, and builds the JSON request bodies.
 * Plaintext sends carry the receiver and the text. Encrypted sends carry a per-device bundle of
 * ciphertext, nonce and ephemeral key, plus optional reply, upload and media-layout fields. Blank,
 * empty or false fields are left out rather than sent as empty values, and server error strings
 * are mapped by keyword to a small set of user-facing messages.
 */
package ru.lorrolia.app.data.dm

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.lorrolia.app.data.e2ee.E2eeMessageEncryptor

object DmSendModels {

    private val json = Json { encodeDefaults = true }

    /**
     * The prefix matches LOCAL_ID_PREFIX, so isLocalId recognises every id made here, and the
     * random UUID keeps the ids distinct.
     */
    fun newLocalId(): String = "local:${UUID.randomUUID()}"

    fun isLocalId(id: String): Boolean = id.startsWith(LOCAL_ID_PREFIX)

    fun normalizeOutgoingText(raw: String): String? {
        val trimmed = raw.trim()
        // Whitespace-only input gives null, meaning there is nothing to send; a 2005-character
        // message is cut to its first 2000 characters.
        if (trimmed.isEmpty()) {
            return null
        }
        if (trimmed.length <= MAX_TEXT_LENGTH) {
            return trimmed
        }
        return trimmed.take(MAX_TEXT_LENGTH)
    }

    fun buildPlaintextPayloadJson(
        receiverId: String,
        text: String,
        replyToMessageId: String? = null,
    ): String {
        val payload = buildJsonObject {
            put("receiverId", receiverId)
            put("text", text)
            // The reply id is trimmed first, and a null or blank id leaves the key out entirely.
            replyToMessageId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("replyToMessageId", it) }
        }
        return json.encodeToString(JsonObject.serializer(), payload)
    }

    fun buildE2eePayloadJson(
        receiverId: String,
        bundle: E2eeMessageEncryptor.BundleResult,
        replyToMessageId: String? = null,
        uploadIds: List<String> = emptyList(),
        mediaLayout: String? = null,
        mediaSpoiler: Boolean? = null,
    ): String {
        // Each device id becomes a key whose object holds that device's ciphertext, nonce and
        // ephemeral public key.
        val deviceBundle = buildJsonObject {
            bundle.deviceBundle.forEach { (deviceId, blob) ->
                put(
                    deviceId,
                    buildJsonObject {
                        put("ciphertext", blob.ciphertext)
                        put("nonce", blob.nonce)
                        put("ephemeralPublicKey", blob.ephemeralPublicKey)
                    },
                )
            }
        }
        val payload = buildJsonObject {
            put("receiverId", receiverId)
            put("e2ee", true)
            put("e2eeVersion", bundle.e2eeVersion)
            put("deviceBundle", deviceBundle)
            put("ciphertext", bundle.ciphertextJson)
            replyToMessageId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("replyToMessageId", it) }
            // Upload ids are sent both as a JSON array and as a comma-joined string, and only when
            // at least one exists.
            if (uploadIds.isNotEmpty()) {
                put("uploadIds", JsonArray(uploadIds.map { JsonPrimitive(it) }))
                put("uploadIdsCsv", uploadIds.joinToString(","))
            }
            mediaLayout?.trim()?.takeIf { it.isNotEmpty() }?.let { put("mediaLayout", it) }
            // Only true is written; false and null both leave the key out.
            if (mediaSpoiler == true) {
                put("mediaSpoiler", true)
            }
        }
        return json.encodeToString(JsonObject.serializer(), payload)
    }

    /**
     * Unlike normalizeOutgoingText, blank input comes back as an empty string rather than null, so
     * a media message can go without a caption.
     */
    fun normalizeCaption(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.length <= MAX_TEXT_LENGTH) return trimmed
        return trimmed.take(MAX_TEXT_LENGTH)
    }

    /**
     * Two or more photos or videos give "stack"; for example, photo, video, file counts two, while
     * a single photo gives null.
     */
    fun defaultMediaLayout(kinds: List<String>): String? =
        if (kinds.count { it == "photo" || it == "video" } >= 2) "stack" else null

    fun mapSendErrorToUi(error: String): String =
        when {
            error.lowercase().contains("разреш") -> "Нельзя отправить сообщение"
            error.lowercase().contains("уровн") -> "Нельзя отправить сообщение"
            error.lowercase().contains("друг") -> "Нельзя отправить сообщение"
            error.lowercase().contains("friend") -> "Нельзя отправить сообщение"
            error.lowercase().contains("не принима") -> "Нельзя отправить сообщение"
            error.lowercase().contains("e2ee") -> "Не удалось подготовить защищённое сообщение"
            error.lowercase().contains("ключ") -> "Не удалось подготовить защищённое сообщение"
            error.lowercase().contains("шифр") -> "Не удалось подготовить защищённое сообщение"
            error.lowercase().contains("смайл") -> "Есть смайлики, недоступные для вашего уровня"
            error.lowercase().contains("emoji") -> "Есть смайлики, недоступные для вашего уровня"
            else -> "Не удалось отправить сообщение"
        }

    const val LOCAL_ID_PREFIX = "local:"

    const val MAX_TEXT_LENGTH = 2000
}
