package ru.lorrolia.app.feature.advanced

/** Maps an item index to the key of the item at that index. */
class AdvancedTopicsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index is outside the range of items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
