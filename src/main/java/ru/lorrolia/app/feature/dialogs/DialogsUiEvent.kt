package ru.lorrolia.app.feature.dialogs

/** One-shot events of the dialogs list, delivered once through [DialogsViewModel.events]. */
sealed interface DialogsUiEvent {
    /**
     * A pull-to-refresh finished. [scrollToTop] is true when at least one source loaded, so the
     * list jumps back to its newest rows.
     */
    data class ManualRefreshCompleted(val scrollToTop: Boolean) : DialogsUiEvent
}
