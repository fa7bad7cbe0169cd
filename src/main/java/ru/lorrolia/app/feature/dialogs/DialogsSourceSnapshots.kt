package ru.lorrolia.app.feature.dialogs

import ru.lorrolia.app.data.dialogs.DialogsMapper
import ru.lorrolia.app.data.dialogs.DialogsSourceOutcome
import ru.lorrolia.app.data.dialogs.DmDialogDto

/**
 * The last good rows of each source. A failed source keeps its previous rows, so one broken
 * source never empties the whole list. Realtime patches are applied here between loads.
 */
internal class DialogsSourceSnapshots {
    /** Direct rows as last mapped (possibly with decrypted previews). */
    var direct: List<DialogListItem> = emptyList()
        private set

    /** Raw DM dialogs of the last direct load; kept to re-map previews once E2EE is ready. */
    var rawDirect: List<DmDialogDto> = emptyList()
        private set

    private var groups: List<DialogListItem> = emptyList()
    private var channels: List<DialogListItem> = emptyList()

    fun isEmpty(): Boolean = direct.isEmpty() && groups.isEmpty() && channels.isEmpty()

    /** Successful outcomes replace their source; failures leave the cached rows in place. */
    fun applyOutcomes(outcomes: Map<DialogsSource, DialogsSourceOutcome>) {
        for ((source, outcome) in outcomes) {
            if (outcome !is DialogsSourceOutcome.Success) continue
            when (source) {
                DialogsSource.DIRECT -> {
                    direct = outcome.items
                    outcome.rawDmDialogs?.let { rawDirect = it }
                }
                DialogsSource.GROUP -> groups = outcome.items
                DialogsSource.CHANNEL -> channels = outcome.items
            }
        }
    }

    fun mergeSorted(): List<DialogListItem> = DialogsMapper.mergeAndSort(direct, groups, channels)

    fun replaceDirectItems(items: List<DialogListItem>) {
        direct = items
    }

    /** Updates the DM row of [peerId]; returns false when there is no such row or nothing changed. */
    fun patchDirectRealtime(
        peerId: String,
        preview: String,
        activityIso: String?,
        sortAtMillis: Long,
        unreadDelta: Int,
    ): Boolean {
        val index = direct.indexOfFirst { it.navigationId == peerId }
        if (index < 0) return false
        val old = direct[index]
        val updated = old.copy(
            subtitle = preview.ifBlank { old.subtitle },
            timestampIso = activityIso ?: old.timestampIso,
            sortAtMillis = maxOf(old.sortAtMillis, sortAtMillis),
            unreadCount = ((old.unreadCount ?: 0) + unreadDelta).coerceAtLeast(0),
        )
        if (updated == old) return false
        direct = direct.toMutableList().also { it[index] = updated }
        return true
    }

    /**
     * Updates, adds or removes the group row of [groupId]. A group not in the list is added only
     * when the patch carries a title to show.
     */
    fun patchGroupRealtime(
        groupId: String,
        preview: String,
        activityIso: String?,
        sortAtMillis: Long,
        unreadDelta: Int,
        titleFallback: String?,
        avatarKeyFallback: String?,
        removed: Boolean,
        clearUnread: Boolean,
    ): Boolean {
        val index = groups.indexOfFirst { it.navigationId == groupId }
        if (removed) {
            if (index < 0) return false
            groups = groups.filterIndexed { i, _ -> i != index }
            return true
        }
        if (index < 0) {
            val title = titleFallback?.takeIf { it.isNotBlank() } ?: return false
            groups = groups + DialogListItem(
                stableKey = "gc:$groupId",
                kind = DialogKind.Group,
                navigationId = groupId,
                title = title,
                subtitle = preview.ifBlank { "Групповой чат" },
                avatarKey = avatarKeyFallback?.takeIf { it.isNotBlank() },
                timestampIso = activityIso,
                unreadCount = if (clearUnread) 0 else unreadDelta.coerceAtLeast(0),
                sortAtMillis = sortAtMillis,
            )
            return true
        }
        val old = groups[index]
        val updated = old.copy(
            subtitle = preview.ifBlank { old.subtitle },
            timestampIso = activityIso ?: old.timestampIso,
            sortAtMillis = maxOf(old.sortAtMillis, sortAtMillis),
            unreadCount = if (clearUnread) 0 else ((old.unreadCount ?: 0) + unreadDelta).coerceAtLeast(0),
        )
        if (updated == old) return false
        groups = groups.toMutableList().also { it[index] = updated }
        return true
    }

    fun clearGroupUnread(groupId: String): Boolean {
        val index = groups.indexOfFirst { it.navigationId == groupId }
        if (index < 0) return false
        val old = groups[index]
        if ((old.unreadCount ?: 0) == 0) return false
        groups = groups.toMutableList().also { it[index] = old.copy(unreadCount = 0) }
        return true
    }
}
