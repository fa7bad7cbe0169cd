/*
 * Compares existing remote peer sessions with the wanted set of remote participants and sorts each
 * user id into keep, close, create and replace. Every user and client id passes through
 * VoiceNegotiation.normalizeId before any comparison, and the result lists follow insertion order.
 */
package ru.lorrolia.app.feature.advanced.voice

object VoicePeerReconciliation {
    fun plan(
        current: Collection<CurrentRemotePeer>,
        desired: Collection<DesiredRemotePeer>,
        localUserId: String,
    ): PeerReconcilePlan {
        // The local id is normalized the same way, so excluding the local user compares like with
        // like.
        val localKey = VoiceNegotiation.normalizeId(localUserId)
        val desiredByUser = linkedMapOf<String, DesiredRemotePeer>()
        for (peer in desired) {
            val key = VoiceNegotiation.normalizeId(peer.userId)
            // For desired peers, the first entry for a user wins. Empty ids and the local user are
            // dropped.
            if (key.isEmpty() || key == localKey || desiredByUser.containsKey(key)) continue
            desiredByUser[key] = DesiredRemotePeer(
                userId = key,
                clientId = VoiceNegotiation.normalizeId(peer.clientId),
            )
        }

        val currentByUser = linkedMapOf<String, CurrentRemotePeer>()
        for (peer in current) {
            val key = VoiceNegotiation.normalizeId(peer.userId)
            // Unlike desired peers, a later duplicate current entry overwrites an earlier one.
            if (key.isEmpty()) continue
            currentByUser[key] = CurrentRemotePeer(
                userId = key,
                clientId = VoiceNegotiation.normalizeId(peer.clientId),
            )
        }

        val keep = linkedSetOf<String>()
        val close = linkedSetOf<String>()
        val replace = mutableListOf<Pair<CurrentRemotePeer, DesiredRemotePeer>>()
        val add = mutableListOf<DesiredRemotePeer>()

        for ((userId, session) in currentByUser) {
            val want = desiredByUser[userId]
            if (want == null) {
                close += userId
                continue
            }

            val currentClient = session.clientId
            val desiredClient = want.clientId
            // Only two non-empty, different client ids force a replacement. An empty client id on
            // either side counts as a match. For example, current "c1" with desired "" is kept,
            // while current "c1" with desired "c2" is closed and replaced.
            if (
                currentClient.isNotEmpty() &&
                desiredClient.isNotEmpty() &&
                currentClient != desiredClient
            ) {
                close += userId
                replace += session to want
            } else {
                keep += userId
            }
        }

        // Replaced users are in close and not in keep, so they also land in create. A user moving
        // from "c1" to "c2" therefore appears in close, replace and create.
        for ((userId, want) in desiredByUser) {
            if (userId !in keep) add += want
        }

        return PeerReconcilePlan(
            keepUserIds = keep,
            closeUserIds = close,
            create = add,
            replace = replace,
        )
    }
}
