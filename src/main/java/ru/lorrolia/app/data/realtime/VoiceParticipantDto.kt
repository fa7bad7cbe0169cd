/*
 * Describes one voice participant by userId with optional topic, mute, media and profile fields.
 * It derives a session key that prefers a non-blank clientId and otherwise uses userId.
 */
package ru.lorrolia.app.data.realtime

data class VoiceParticipantDto(
    val userId: String,
    /** Ключ сессии; если пуст, [sessionKey] берёт [userId]. */
    val clientId: String? = null,
    val topicId: String? = null,
    val muted: Boolean = false,
    val deafened: Boolean = false,
    val lockedMuted: Boolean = false,
    val lockedDeafened: Boolean = false,
    val speaking: Boolean = false,
    val webcamOn: Boolean = false,
    val screenSharing: Boolean = false,
    val watchingUserId: String? = null,
    val displayId: String? = null,
    val nickname: String? = null,
    val isPremium: Boolean = false,
    val isOwner: Boolean = false,
    val role: String? = null,
    val profileAvatarKey: String? = null,
) {
    /**
     * The key is trimmed, so whitespace alone counts as blank: "  " yields userId, while " a1 "
     * yields "a1".
     */
    val sessionKey: String
        get() = clientId?.trim()?.takeIf { it.isNotEmpty() } ?: userId
}
