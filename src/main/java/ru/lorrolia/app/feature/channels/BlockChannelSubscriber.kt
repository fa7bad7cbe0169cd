/*
 * Sends a POST to a subscriber's block endpoint under base, with the id passed through urlPart
 * first.
 */
package ru.lorrolia.app.feature.channels

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult
import ru.lorrolia.app.core.network.urlPart

suspend fun blockChannelSubscriber(rest: LorroliaRest, base: String, id: String): RestResult =
    rest.post("$base/subscribers/${urlPart(id)}/block")
