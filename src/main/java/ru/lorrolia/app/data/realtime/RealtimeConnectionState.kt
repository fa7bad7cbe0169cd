/*
 * Lists the four lifecycle states a realtime connection can be in.
 */
package ru.lorrolia.app.data.realtime

enum class RealtimeConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Reconnecting,
}
