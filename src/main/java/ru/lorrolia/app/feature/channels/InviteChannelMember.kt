/*
 * Creates a channel invite by posting an empty JSON object to the invites path under base.
 */
package ru.lorrolia.app.feature.channels

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

suspend fun inviteChannelMember(rest: LorroliaRest, base: String): RestResult =
    rest.post("$base/invites", JSONObject())
