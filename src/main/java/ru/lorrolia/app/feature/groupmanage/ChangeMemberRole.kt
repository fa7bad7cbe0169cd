/*
 * Changes a role by PUTting the JSON body with key role set to next at path/role, returning the
 * result.
 */
package ru.lorrolia.app.feature.groupmanage

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

internal suspend fun changeMemberRole(rest: LorroliaRest, path: String, next: String): RestResult =
    rest.put("$path/role", JSONObject().put("role", next))
