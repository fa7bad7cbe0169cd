/*
 * Maps a list index to its item's key through the supplied key function.
 */
package ru.lorrolia.app.feature.dialogs

internal class DialogListItemKey(
    private val key: (DialogListItem) -> Any,
    private val items: List<DialogListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
