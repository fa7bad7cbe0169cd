package ru.lorrolia.app.feature.channels

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

// `active` is the invite's current state; the request flips it.
suspend fun setInviteActive(rest: LorroliaRest, base: String, id: String, active: Boolean): RestResult =
    rest.patch("$base/invites/$id", JSONObject().put("isActive", !active))
