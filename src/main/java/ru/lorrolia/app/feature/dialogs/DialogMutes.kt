package ru.lorrolia.app.feature.dialogs

import org.json.JSONObject

/**
 * Key of a row in the mute and mark maps: `dm:<peerId>`, `gc:<groupId>` or `ch:<channelId>`. The
 * part before ':' is the scope sent to `me/chat-marks/clear`.
 */
internal fun muteKey(item: DialogListItem): String {
    val scope = when (item.kind) {
        DialogKind.Direct -> "dm"
        DialogKind.Group -> "gc"
        DialogKind.Channel -> "ch"
    }
    return "$scope:${item.navigationId}"
}

/** Body of `PUT me/mutes`: the row's key and a duration code, or "off" to unmute. */
internal fun muteBody(target: DialogListItem, code: String): JSONObject {
    val key = muteKey(target)
    return JSONObject()
        .put("key", key)
        .put("kind", key.substringBefore(':'))
        .put("id", target.navigationId)
        .put("code", code)
}
