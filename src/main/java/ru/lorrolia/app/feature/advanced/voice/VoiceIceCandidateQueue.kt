package ru.lorrolia.app.feature.advanced.voice

/**
 * Remote ICE candidates that arrive before a peer has its remote description, per remote user id
 * (trimmed). A null entry is the end-of-candidates marker. Guarded by the session mutex.
 */
class VoiceIceCandidateQueue {
    private val byPeer = LinkedHashMap<String, MutableList<String?>>()

    fun enqueue(remoteId: String, candidateJson: String?) {
        byPeer.getOrPut(remoteId.trim()) { mutableListOf() } += candidateJson
    }

    /** Returns the queued candidates in arrival order and forgets them. */
    fun drain(remoteId: String): List<String?> = byPeer.remove(remoteId.trim()).orEmpty()

    fun clearPeer(remoteId: String) {
        byPeer.remove(remoteId.trim())
    }

    fun clearAll() {
        byPeer.clear()
    }
}
