/*
 * Approves join request rid by POSTing to its approve endpoint under base, returning the
 * RestResult.
 */
package ru.lorrolia.app.feature.groupmanage

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

internal suspend fun approveJoinRequest(rest: LorroliaRest, base: String, rid: String): RestResult =
    rest.post("$base/join-requests/$rid/approve")
