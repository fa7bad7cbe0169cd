package ru.lorrolia.app.feature.channels

/** Тип содержимого элемента списка по его индексу. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
