/*
 * Deletes one invite under base; the id joins the path as given, without urlPart.
 */
package ru.lorrolia.app.feature.channels

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

suspend fun removeChannelInvite(rest: LorroliaRest, base: String, id: String): RestResult =
    rest.delete("$base/invites/$id")
