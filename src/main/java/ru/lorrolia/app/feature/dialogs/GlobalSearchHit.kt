/*
 * Holds one global search result: dialog kind, id, display texts and optional avatar key.
 */
package ru.lorrolia.app.feature.dialogs

data class GlobalSearchHit(
    val kind: DialogKind,
    val id: String,
    val title: String,
    val subtitle: String,
    val tag: String,
    val avatarKey: String?,
    val isAdvanced: Boolean = false,
)
