package ru.lorrolia.app.core.ui

import ru.lorrolia.app.core.media.LorroliaMediaUrl
import ru.lorrolia.app.core.network.LorroliaNetworkConfig

/**
 * Coil model for an avatar reference: a full http(s) URL is loaded as it is (through the local
 * server when one is set), anything else is taken as a media storage key. Blank gives null.
 */
fun avatarImageRequestForRef(ref: String?): String? {
    val value = ref?.trim().orEmpty()
    if (value.isEmpty()) return null
    return if (value.startsWith("http://") || value.startsWith("https://")) {
        LorroliaNetworkConfig.url(value)
    } else {
        LorroliaMediaUrl.fromStorageKey(value)
    }
}
