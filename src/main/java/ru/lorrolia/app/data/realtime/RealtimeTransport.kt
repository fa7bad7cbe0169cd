/*
 * Abstracts a realtime socket: connecting with a token, reporting lifecycle changes through a
 * single listener, routing named events to handlers, and sending events with or without an
 * acknowledgement.
 */
package ru.lorrolia.app.data.realtime

interface RealtimeTransport {
    interface ConnectionListener {
        fun onConnecting()
        fun onConnected()
        fun onDisconnected()
        fun onReconnecting()
        fun onConnectError()
    }

    fun connect(
        url: String,
        authToken: String,
        path: String = "/socket.io/",
    )
    fun disconnect()
    val isConnected: Boolean
    fun setConnectionListener(listener: ConnectionListener?)
    fun on(event: String, listener: (Array<Any?>) -> Unit)
    fun off(event: String)
    fun emit(event: String, vararg args: Any)
    /**
     * The callback receives the acknowledgement arguments, or null when there is no socket or no
     * reply within timeoutMs.
     */
    fun emitWithAck(event: String, payload: Any, timeoutMs: Long, callback: ((Array<Any?>?) -> Unit))
}
