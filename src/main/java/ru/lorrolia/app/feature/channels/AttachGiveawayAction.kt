package ru.lorrolia.app.feature.channels

import ru.lorrolia.app.core.network.RestResult

import org.json.JSONObject

// Copies the giveaway from the server response into the given post.
internal fun channelScreenAttachGiveaway(result: RestResult): (JSONObject) -> Unit = { p ->
    val giveaway = result.json?.optJSONObject("giveaway")
    if (giveaway != null) {
        // A missing body or giveaway leaves the post unchanged.
        p.put("giveaway", giveaway)
    }
}
