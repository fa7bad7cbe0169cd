/*
 * Builds a chat's media overview from its JSON messages: each attachment with a storage key
 * becomes a photo or a named file, and URLs found in message text are collected once each.
 */
package ru.lorrolia.app.feature.messages

import org.json.JSONObject
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str

object ChatMediaCollector {
    fun collect(messages: List<JSONObject>): ChatMediaItems {
        val photos = mutableListOf<String>()
        val files = mutableListOf<Pair<String, String>>()
        // A linked set keeps URLs in first-seen order and drops repeats across messages.
        val links = linkedSetOf<String>()
        messages.forEach { message ->
            message.optJSONArray("mediaItems").objects().forEach { attachment ->
                val key = attachment.str("storageKey") ?: return@forEach
                val fileKind = attachment.str("kind").orEmpty()
                val mime = attachment.str("mime").orEmpty()
                // An attachment with mime image/png counts as an image even when its kind is
                // empty.
                val isImage = fileKind.startsWith("photo") || fileKind.startsWith("image") || mime.startsWith("image")
                if (isImage) photos.add(key) else files.add((attachment.str("name") ?: "Файл") to key)
            }
            message.str("text")?.let { text ->
                MessageMarkup.urls(text).forEach { links.add(text.substring(it.first, it.last + 1)) }
            }
        }
        return ChatMediaItems(photos, files, links.toList())
    }
}
