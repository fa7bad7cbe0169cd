/*
 * Sends a PATCH to base whose JSON body sets avatarUploadId to the given upload id.
 */
package ru.lorrolia.app.feature.channels

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

internal suspend fun patchAvatar(rest: LorroliaRest, base: String, id: String): RestResult =
    rest.patch(base, JSONObject().put("avatarUploadId", id))
