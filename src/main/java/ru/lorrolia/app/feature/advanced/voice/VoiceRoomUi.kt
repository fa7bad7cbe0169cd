/*
 * Holds the voice-room flags and permissions the UI reads, and from them derives whether camera
 * and screen sharing are allowed.
 */
package ru.lorrolia.app.feature.advanced.voice

import ru.lorrolia.app.data.realtime.VoiceRoomPermissions

data class VoiceRoomUi(
    val isOwner: Boolean = false,
    val canModerate: Boolean = false,
    val canMuteKick: Boolean = false,
    val canSpeak: Boolean = true,
    val canPtt: Boolean = true,
    val permissions: VoiceRoomPermissions = VoiceRoomPermissions(),
    val title: String? = null,
    val userLimit: Int = 0,
    val canEditSettings: Boolean = false,
) {
    /** Камера доступна всем, кроме режима "mods": там нужны права модератора или владельца. */
    val canUseCamera: Boolean
        get() = permissions.whoCanCamera != "mods" || canMuteKick || canModerate || isOwner
    /**
     * Same rule as the camera: only the exact value "mods" restricts sharing, and any other or
     * unknown value allows everyone.
     */
    val canUseScreenShare: Boolean
        get() = permissions.whoCanScreenShare != "mods" || canMuteKick || canModerate || isOwner
}
