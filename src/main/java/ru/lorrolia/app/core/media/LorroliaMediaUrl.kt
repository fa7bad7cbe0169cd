/*
 * Turns a media storage key into an absolute URL under media/ on the base host, and gives null for
 * a null or blank key.
 */
package ru.lorrolia.app.core.media

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import ru.lorrolia.app.core.network.LorroliaNetworkConfig

object LorroliaMediaUrl {
    private const val MEDIA_PATH = "media/"

    fun fromStorageKey(storageKey: String?): String? {
        val key = storageKey?.trim().orEmpty()
        if (key.isEmpty()) return null
        // URLEncoder writes spaces as +, so the replace turns the key "a b" into a%20b.
        val encoded = URLEncoder.encode(key, StandardCharsets.UTF_8.name()).replace("+", "%20")
        return LorroliaNetworkConfig.url(LorroliaNetworkConfig.BASE_URL) + MEDIA_PATH + encoded
    }
}
