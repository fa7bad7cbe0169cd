package ru.lorrolia.app.feature.dialogs

/**
 * Default content type for LazyListScope.items: always null.
 */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Returning null puts every item into one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
