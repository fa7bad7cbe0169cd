/*
 * Narrows dialogs by category, where ALL skips matching, then by a case-insensitive substring of
 * the trimmed query in titles.
 */
package ru.lorrolia.app.feature.dialogs

internal object DialogsListFilters {
    /** Категория → по [kind]; поиск → по [DialogListItem.title]. */
    fun filter(items: List<DialogListItem>, category: DialogsCategory, query: String): List<DialogListItem> {
        val byCategory = if (category == DialogsCategory.ALL) {
            items
        } else {
            items.filter { category.matches(it.kind) }
        }
        return filterByQuery(byCategory, query)
    }

    fun filterByQuery(items: List<DialogListItem>, query: String): List<DialogListItem> {
        // A whitespace-only query trims to empty, so the input list itself comes back unfiltered.
        val q = query.trim()
        return if (q.isEmpty()) {
            items
        } else {
            items.filter { it.title.contains(q, ignoreCase = true) }
        }
    }
}
