/*
 * Pairs a DM call event name with its JSON body and emits that pair to _dmCallEvents.
 */
package ru.lorrolia.app.data.realtime

import org.json.JSONObject

internal suspend fun LorroliaRealtimeClient.emitDmCallEvent(name: String, body: JSONObject) =
    _dmCallEvents.emit(name to body)
