package ru.lorrolia.app.feature.advanced.voice

/**
 * Pure negotiation decisions based on a deterministic tie-break on peer ids.
 *
 * The peer with the lexicographically **larger** id is the polite side; the
 * smaller one is the only one allowed to initiate an offer for the pair.
 */
object VoiceNegotiation {
    /**
     * Null and whitespace-only ids both become empty, which the checks below treat as having no
     * id.
     */
    fun normalizeId(id: String?): String = id?.trim().orEmpty()

    /**
     * True when [meId] is the polite side against [peerId], i.e. its trimmed
     * id sorts after the peer's. False when either id is blank.
     */
    fun isPolitePeer(meId: String, peerId: String): Boolean {
        val me = normalizeId(meId)
        val peer = normalizeId(peerId)
        if (me.isEmpty() || peer.isEmpty()) return false
        // String.compareTo compares UTF-16 code units, so both peers get mirror-image answers: "b"
        // against "a" is polite, and "a" offers.
        return me.compareTo(peer) > 0
    }

    /** True when [meId] is allowed to send an offer to [peerId] this round. */
    fun shouldOffer(meId: String, peerId: String): Boolean {
        val me = normalizeId(meId)
        val peer = normalizeId(peerId)
        // Equal or blank ids make neither side offer, so such a pair never starts negotiation.
        if (me.isEmpty() || peer.isEmpty() || me == peer) return false
        return !isPolitePeer(me, peer)
    }
}
