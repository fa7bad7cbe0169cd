/*
 * Clears a member's role with a PUT whose role field is JSON null rather than a string.
 */
package ru.lorrolia.app.feature.channels

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult
import ru.lorrolia.app.core.network.urlPart

suspend fun setMemberRoleNull(rest: LorroliaRest, base: String, id: String): RestResult =
    rest.put("$base/members/${urlPart(id)}/role", JSONObject().put("role", JSONObject.NULL))
