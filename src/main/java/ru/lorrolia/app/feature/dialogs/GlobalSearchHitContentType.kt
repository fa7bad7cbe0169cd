package ru.lorrolia.app.feature.dialogs

/**
 * Content type provider for unified search rows.
 */
internal class GlobalSearchHitContentType(
    private val contentType: (GlobalSearchHit) -> Any?,
    private val items: List<GlobalSearchHit>,
) : (Int) -> Any? {
    /**
     * The index must fall inside items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
