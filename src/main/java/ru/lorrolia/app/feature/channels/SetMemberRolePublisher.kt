/*
 * Makes a member a publisher, using the same PUT path and body shape as the admin and cleared
 * roles.
 */
package ru.lorrolia.app.feature.channels

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult
import ru.lorrolia.app.core.network.urlPart

suspend fun setMemberRolePublisher(rest: LorroliaRest, base: String, id: String): RestResult =
    rest.put("$base/members/${urlPart(id)}/role", JSONObject().put("role", "publisher"))
