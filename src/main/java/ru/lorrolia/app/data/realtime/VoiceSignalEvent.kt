/*
 * Models one voice signaling message sent by a user within a chat topic; targetUserId may be null,
 * the SDP, candidate and mid fields default to null, and candidateEnd defaults to false.
 */
package ru.lorrolia.app.data.realtime

data class VoiceSignalEvent(
    val kind: Kind,
    val chatId: String,
    val topicId: String,
    val fromUserId: String,
    val targetUserId: String?,
    val sdpType: String? = null,
    val sdp: String? = null,
    val candidateJson: String? = null,
    val candidateEnd: Boolean = false,
    val webcamMid: String? = null,
    val screenMid: String? = null,
) {
    enum class Kind { Offer, Answer, Ice, RenegotiateRequest }
}
