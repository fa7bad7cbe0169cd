/*
 * Plays the other party in call and group chat tests over its own socket.io connection,
 * authenticated with that account's token and limited to the WebSocket transport. Every event in
 * LISTENED is recorded with its first JSON argument in a list that received and last search from
 * the test thread. Offers are answered at once with an SDP built by answerSdp. Call connect before
 * emitting, and close when done.
 */
package ru.lorrolia.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** The other party's own socket.io connection to the stand-in, recording what it receives and answering offers. */
class PeerSocket(account: Accounts.Account) : AutoCloseable {
    /**
     * Copy-on-write because socket.io callbacks append on their own threads while the test thread
     * reads.
     */
    private val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val socket: Socket = IO.socket(
        URI.create(StandIn.url),
        IO.Options.builder().setAuth(mapOf("token" to account.token)).setTransports(arrayOf(WebSocket.NAME)).build(),
    )

    init {
        for (name in LISTENED) {
            socket.on(name) { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                events += name to payload
                answerOffer(name, payload)
            }
        }
    }

    /** An offer from the app is answered with one section per offered m-line, each sending and receiving. */
    private fun answerOffer(name: String, payload: JSONObject) {
        // Only voice:offer and dm-call:offer are answered; other events return here. The two
        // differ in the answer event's name and in the key that holds the description.
        val (answerEvent, description) = when (name) {
            "voice:offer" -> "voice:answer" to payload.getJSONObject("sdp")
            "dm-call:offer" -> "dm-call:answer" to payload.getJSONObject("description")
            else -> return
        }
        val answer = JSONObject().put("type", "answer").put("sdp", answerSdp(description.getString("sdp")))
        // The answer carries every field of the offer, copied through its JSON text so the
        // recorded payload is not changed, and is aimed at fromUserId, or "" if that is missing.
        val out = JSONObject(payload.toString()).put("targetUserId", payload.optString("fromUserId"))
        out.put(if (name == "voice:offer") "sdp" else "description", answer)
        socket.emit(answerEvent, out)
    }

    fun connect(compose: ComposeTestRule) {
        socket.connect()
        compose.waitUntil(10_000) { socket.connected() }
    }

    fun emit(event: String, payload: JSONObject) {
        socket.emit(event, payload)
    }

    fun ack(compose: ComposeTestRule, event: String, payload: JSONObject): JSONObject {
        val result = CopyOnWriteArrayList<JSONObject>()
        socket.emit(event, arrayOf<Any>(payload), Ack { args -> result += args.firstOrNull() as? JSONObject ?: JSONObject() })
        compose.waitUntil(10_000) { result.isNotEmpty() }
        return result.first()
    }

    fun received(event: String, match: (JSONObject) -> Boolean = { true }) = events.any { it.first == event && match(it.second) }

    fun last(event: String): JSONObject? = events.lastOrNull { it.first == event }?.second

    override fun close() {
        socket.disconnect()
        socket.close()
    }

    companion object {
        private val LISTENED = listOf(
            "voice:updated", "voice:offer", "voice:answer", "voice:ice-candidate", "voice:media-state", "voice:kicked",
            "dm-call:incoming", "dm-call:accepted", "dm-call:connected", "dm-call:ended", "dm-call:offer", "dm-call:answer",
            "dm-call:ice", "dm-call:media-state", "dm-call:media-update", "groupchat:read-receipt",
        )

        /**
         * For each m= line the media kind is kept and the line copied; each later a=mid: line adds
         * sendrecv and an msid naming that kind and mid, and all other offer lines are dropped.
         * For example, "m=audio 9 ..." then "a=mid:0" gives the m-line, "a=mid:0", "a=sendrecv"
         * and "a=msid:peer peer-audio-0".
         */
        fun answerSdp(offer: String): String = buildString {
            append("v=0\r\no=- 2 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            var kind = ""
            for (line in offer.lines().map { it.trim() }) {
                if (line.startsWith("m=")) {
                    kind = line.removePrefix("m=").substringBefore(' ')
                    append(line).append("\r\n")
                } else if (line.startsWith("a=mid:")) {
                    append(line).append("\r\na=sendrecv\r\na=msid:peer peer-$kind-${line.removePrefix("a=mid:")}\r\n")
                }
            }
        }
    }
}
