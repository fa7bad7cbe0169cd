/*
 * Represents the dialogs screen as loading, a populated list, an empty result or a full error.
 * Loading, Content and Empty all carry the current query and selected category. Content and Empty
 * can also report failed sources and partial-error text while still showing or refreshing data.
 */
package ru.lorrolia.app.feature.dialogs

sealed interface DialogsUiState {
    data class Loading(
        val query: String = "",
        val selectedCategory: DialogsCategory = DialogsCategory.ALL,
    ) : DialogsUiState

    data class Content(
        val items: List<DialogListItem>,
        val query: String,
        val selectedCategory: DialogsCategory,
        val filteredItems: List<DialogListItem>,
        val isRefreshing: Boolean,
        val failedSources: Set<DialogsSource> = emptySet(),
        val partialErrorTitle: String? = null,
        val partialErrorSubtitle: String? = null,
        val searchEmpty: Boolean = false,
        val categoryEmpty: Boolean = false,
        val pendingSources: Boolean = false,
    ) : DialogsUiState

    data class Empty(
        val query: String,
        val selectedCategory: DialogsCategory,
        val isRefreshing: Boolean,
        val failedSources: Set<DialogsSource> = emptySet(),
        val partialErrorTitle: String? = null,
        val partialErrorSubtitle: String? = null,
        val searchEmpty: Boolean = false,
        val pendingSources: Boolean = false,
    ) : DialogsUiState

    /**
     * Error holds only a message, so this state does not keep the query or category.
     */
    data class Error(val message: String) : DialogsUiState
}
