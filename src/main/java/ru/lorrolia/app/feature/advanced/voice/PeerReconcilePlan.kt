package ru.lorrolia.app.feature.advanced.voice

/** План reconcile remote peers по явным user_id. */
data class PeerReconcilePlan(
    val keepUserIds: Set<String>,
    val closeUserIds: Set<String>,
    val create: List<DesiredRemotePeer>,
    /** Пиры, которые нужно пересоздать (текущий -> желаемый). */
    val replace: List<Pair<CurrentRemotePeer, DesiredRemotePeer>>,
)
