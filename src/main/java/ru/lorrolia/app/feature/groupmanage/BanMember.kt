/*
 * Posts the given body to the path's ban endpoint and returns the RestResult unhandled.
 */
package ru.lorrolia.app.feature.groupmanage

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

internal suspend fun banMember(rest: LorroliaRest, path: String, body: JSONObject?): RestResult =
    rest.post("$path/ban", body!!)
