/*
 * Same index-to-key adapter: reads the element at the index and passes it to key.
 */
package ru.lorrolia.app.feature.settings

private class ProfileLookItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any?
{
    override fun invoke(
        index: Int,
    ): Any? {
        return key.invoke(
            items[index],
        )
    }
}
