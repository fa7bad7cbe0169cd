/*
 * Click handler for a global search hit: a direct hit opens a profile by the hit's id, and other
 * kinds are opened as a dialog built from the hit.
 */
package ru.lorrolia.app.feature.dialogs

internal class OpenSearchHitAction(
    private val hit: GlobalSearchHit,
    private val onOpenProfile: (String) -> Unit,
    private val onOpenDialog: (DialogListItem) -> Unit,
) : () -> Unit {

    override fun invoke() {
        if (hit.kind == DialogKind.Direct) {
            onOpenProfile(hit.id)
            return
        }
        onOpenDialog(
            DialogListItem(
                stableKey = hit.id,
                kind = hit.kind,
                navigationId = hit.id,
                title = hit.title,
                subtitle = hit.subtitle,
                avatarKey = hit.avatarKey,
                timestampIso = null,
                unreadCount = null,
                isAdvanced = hit.isAdvanced,
            ),
        )
    }
}
