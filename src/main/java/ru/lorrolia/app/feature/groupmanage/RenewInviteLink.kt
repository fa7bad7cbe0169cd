/*
 * Posts to the group's invite endpoint and returns the result unhandled.
 */
package ru.lorrolia.app.feature.groupmanage

import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun renewInviteLink(rest: LorroliaRest, base: String) = rest.post("$base/invite")
