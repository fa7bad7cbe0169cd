/*
 * Carries one named socket event with an optional channel id and JSON body.
 */
package ru.lorrolia.app.data.realtime

import org.json.JSONObject

data class ChannelSocketEvent(
    val name: String,
    val channelId: String?,
    val body: JSONObject,
)
