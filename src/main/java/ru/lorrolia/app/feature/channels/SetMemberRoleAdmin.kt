/*
 * Makes a member an admin with a PUT of a role body to that member's role path.
 */
package ru.lorrolia.app.feature.channels

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult
import ru.lorrolia.app.core.network.urlPart

/**
 * The id goes through urlPart before it joins the path.
 */
suspend fun setMemberRoleAdmin(rest: LorroliaRest, base: String, id: String): RestResult =
    rest.put("$base/members/${urlPart(id)}/role", JSONObject().put("role", "admin"))
