/*
 * Implements the transport on the Socket.IO client. connect first tears down any previous socket,
 * then builds a new one with token auth and automatic reconnection. It wires socket and manager
 * lifecycle events to the shared flags and the connection listener, and re-attaches every stored
 * event handler before connecting. The handler map outlives individual sockets, so handlers
 * registered through on survive later connect calls. While no socket is connected, emits are
 * dropped and acknowledged emits are answered with null.
 */
package ru.lorrolia.app.data.realtime

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.engineio.client.transports.Polling
import io.socket.engineio.client.transports.WebSocket
import java.net.URI
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

class SocketIoRealtimeTransport : RealtimeTransport {
    /**
     * Holds the live socket; it is null between disconnect and the next connect.
     */
    private val socketRef = AtomicReference<Socket?>(null)
    /**
     * Event handlers keyed by name, kept across sockets so connect can register them again; a
     * later on call for the same name replaces the stored entry.
     */
    private val listeners = ConcurrentHashMap<String, (Array<Any?>) -> Unit>()
    private val connectionListener = AtomicReference<RealtimeTransport.ConnectionListener?>(null)
    /**
     * Set on connect or reconnect and cleared on disconnect or connect error; isConnected also
     * checks the socket's own state.
     */
    private val connectedFlag = AtomicBoolean(false)
    /**
     * True from a reconnect attempt until the next successful connect, reconnect or disconnect
     * call.
     */
    private val reconnectingFlag = AtomicBoolean(false)

    override fun connect(url: String, authToken: String, path: String) {
        // Removing the old socket first keeps a single live socket and stops its handlers from
        // writing to the shared flags.
        disconnect()
        // Trims surrounding spaces and drops one trailing slash, so " host/ " becomes "host".
        val baseUrl = url.normalizeBase()
        val options = IO.Options.builder()
            .setPath(path)
            .setTransports(arrayOf(WebSocket.NAME, Polling.NAME))
            .setReconnection(true)
            .setAuth(mapOf("token" to authToken))
            .build()
        // Clears any query parameters, so the token is sent only in the auth map.
        options.query = null
        val socket = IO.socket(URI.create(baseUrl), options)
        socketRef.set(socket)
        // Runs before the socket starts connecting, so the listener sees connecting before
        // connected or an error.
        connectionListener.get()?.onConnecting()

        socket.on(Socket.EVENT_CONNECT) {
            connectedFlag.set(true)
            reconnectingFlag.set(false)
            connectionListener.get()?.onConnected()
        }
        socket.on(Socket.EVENT_DISCONNECT) {
            connectedFlag.set(false)
            connectionListener.get()?.onDisconnected()
        }
        socket.on(Socket.EVENT_CONNECT_ERROR) {
            connectedFlag.set(false)
            connectionListener.get()?.onConnectError()
        }
        // Reconnection attempts are raised by the underlying manager rather than by the socket, so
        // they are observed on socket.io().
        socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT) {
            reconnectingFlag.set(true)
            connectionListener.get()?.onReconnecting()
        }
        socket.io().on(Manager.EVENT_RECONNECT) {
            reconnectingFlag.set(false)
            connectedFlag.set(true)
            connectionListener.get()?.onConnected()
        }

        // Replays handlers that were registered before this socket existed; a null argument array
        // is passed on as an empty array.
        listeners.forEach { (event, listener) ->
            socket.on(event) { args -> listener(args ?: emptyArray()) }
        }
        socket.connect()
    }

    override fun disconnect() {
        // Because of getAndSet, only one caller can take the socket, and a repeated call returns
        // at once.
        val socket = socketRef.getAndSet(null) ?: return
        connectedFlag.set(false)
        reconnectingFlag.set(false)
        // Failures while detaching or closing are ignored; the reference and flags are already
        // cleared.
        runCatching {
            socket.off()
            socket.io().off()
            socket.disconnect()
        }
    }

    /**
     * Both conditions must hold, since the flag alone can lag behind the socket's own state.
     */
    override val isConnected: Boolean get() = connectedFlag.get() && socketRef.get()?.connected() == true

    override fun setConnectionListener(listener: RealtimeTransport.ConnectionListener?) {
        connectionListener.set(listener)
    }

    override fun on(event: String, listener: (Array<Any?>) -> Unit) {
        listeners[event] = listener
        // Without a socket, the handler is only stored and gets attached on the next connect.
        socketRef.get()?.on(event) { args -> listener(args ?: emptyArray()) }
    }

    override fun off(event: String) {
        listeners.remove(event)
        socketRef.get()?.off(event)
    }

    override fun emit(event: String, vararg args: Any) {
        val socket = socketRef.get() ?: return
        // Events emitted while not connected are dropped without queueing.
        if (!socket.connected()) return
        val wireArgs = args.map { canonicalizeWireArg(it) }.toTypedArray()
        socket.emit(event, *wireArgs)
    }

    override fun emitWithAck(
        event: String,
        payload: Any,
        timeoutMs: Long,
        callback: (Array<Any?>?) -> Unit,
    ) {
        val socket = socketRef.get()
        if (socket == null || !socket.connected()) {
            callback(null)
            return
        }
        // Lets the acknowledgement or the timeout, whichever comes first, run the callback exactly
        // once. For example, with timeoutMs 5000 and an ack arriving at 6000 ms, the callback gets
        // null once and the late ack is ignored.
        val fired = AtomicBoolean(false)
        val canonicalPayload = canonicalizeWireArg(payload)
        val ack = Ack { ackArgs ->
            if (fired.compareAndSet(false, true)) {
                callback(ackArgs)
            }
        }
        socket.emit(event, canonicalPayload, ack)
        // With timeoutMs of zero or less, no timer is scheduled, so the callback runs only if an
        // acknowledgement arrives.
        if (timeoutMs > 0) {
            // The timer runs on a daemon thread, so a pending timeout does not keep the process
            // alive.
            Timer("lorrolia-socket-ack", true).schedule(object : TimerTask() {
                override fun run() {
                    if (fired.compareAndSet(false, true)) callback(null)
                }
            }, timeoutMs)
        }
    }

    private fun String.normalizeBase(): String {
        val trimmed = trim()
        return if (trimmed.endsWith("/")) trimmed.dropLast(1) else trimmed
    }

    companion object {
        /**
         * Both emit paths pass every argument through here. The unchecked cast treats a map's keys
         * as strings.
         */
        fun canonicalizeWireArg(value: Any): Any {
            return if (value is JSONObject || value is JSONArray) {
                value
            } else if (value is Map<*, *>) {
                // Plain maps are sent as JSONObject; JSONObject, JSONArray and
                // other values pass through unchanged.
                @Suppress("UNCHECKED_CAST")
                JSONObject(value as Map<String, Any?>)
            } else {
                value
            }
        }
    }
}
