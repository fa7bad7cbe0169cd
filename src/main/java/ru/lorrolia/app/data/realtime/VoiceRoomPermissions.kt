/*
 * Holds voice room permissions: each who-can string defaults to "all", and showVoiceEvents
 * defaults to true.
 */
package ru.lorrolia.app.data.realtime

data class VoiceRoomPermissions(
    val whoCanSpeak: String = "all",
    val whoCanPtt: String = "all",
    val whoCanCamera: String = "all",
    val whoCanScreenShare: String = "all",
    val showVoiceEvents: Boolean = true,
)
