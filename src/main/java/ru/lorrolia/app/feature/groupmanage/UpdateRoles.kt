/*
 * PATCHes the group settings with only a roles field and returns the result to the caller.
 */
package ru.lorrolia.app.feature.groupmanage

import org.json.JSONArray
import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun updateRoles(rest: LorroliaRest, base: String, roles: JSONArray) =
    rest.patch("$base/settings", JSONObject().put("roles", roles))
