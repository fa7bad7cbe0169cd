package ru.lorrolia.app.feature.advanced.voice

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.PeerConnection
import ru.lorrolia.app.core.debug.VoiceTopicDiag

/**
 * ICE servers come from the server (`GET webrtc/ice-servers`, or `iceServers` in the voice join
 * ack) as RTCIceServer JSON: `[{ "urls": "turn:…" | ["stun:…", …], "username", "credential" }]`.
 * Without them only host candidates are gathered.
 */
object VoiceIceConfig {
    fun defaultIceServers(): List<PeerConnection.IceServer> = emptyList()

    /** Null when the text is not a JSON array (or an object holding `iceServers`) or names no urls. */
    fun parseIceServers(raw: String): List<PeerConnection.IceServer>? {
        val text = raw.trim()
        val array = runCatching {
            if (text.startsWith("{")) JSONObject(text).optJSONArray("iceServers") else JSONArray(text)
        }.getOrNull() ?: return null
        return parseIceServers(array)
    }

    fun parseIceServers(array: JSONArray): List<PeerConnection.IceServer>? {
        val out = mutableListOf<PeerConnection.IceServer>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val urls = mutableListOf<String>()
            val rawUrls = obj.opt("urls") ?: obj.opt("url")
            when (rawUrls) {
                is JSONArray -> for (j in 0 until rawUrls.length()) {
                    rawUrls.optString(j).trim().takeIf { it.isNotEmpty() }?.let { urls += it }
                }
                is String -> rawUrls.trim().takeIf { it.isNotEmpty() }?.let { urls += it }
            }
            if (urls.isEmpty()) continue
            val builder = PeerConnection.IceServer.builder(urls)
            obj.optString("username").takeIf { it.isNotEmpty() }?.let { builder.setUsername(it) }
            obj.optString("credential").takeIf { it.isNotEmpty() }?.let { builder.setPassword(it) }
            out += builder.createIceServer()
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /** Logs the urls only; usernames and credentials never reach the log. */
    fun logSanitized(source: String, servers: List<PeerConnection.IceServer>?) {
        val list = servers.orEmpty()
        val summary = list.joinToString(";") { server ->
            server.urls.joinToString(",") + if (server.password.isNullOrEmpty()) "" else "(auth)"
        }
        VoiceTopicDiag.log("ADV_VOICE_ICE_SERVERS", "source=$source count=${list.size} urls=$summary")
    }
}
