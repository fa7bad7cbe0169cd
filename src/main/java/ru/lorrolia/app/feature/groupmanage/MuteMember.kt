package ru.lorrolia.app.feature.groupmanage

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

/**
 * POSTs [body] to the `mute` endpoint under [path].
 */
internal suspend fun muteMember(rest: LorroliaRest, path: String, body: JSONObject?): RestResult =
    rest.post("$path/mute", body!!)
