/*
 * Maps a list index to its item's content type through the supplied function.
 */
package ru.lorrolia.app.feature.dialogs

internal class DialogListItemContentType(
    private val contentType: (DialogListItem) -> Any?,
    private val items: List<DialogListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
