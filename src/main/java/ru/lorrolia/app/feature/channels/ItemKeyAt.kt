package ru.lorrolia.app.feature.channels

/** Ключ элемента списка по его индексу. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
