/*
 * Maps a grid index to a content type by applying contentType to the list element there.
 */
package ru.lorrolia.app.feature.settings

private class ProfileLookItemType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any?
{
    override fun invoke(
        index: Int,
    ): Any? {
        return contentType.invoke(
            items[index],
        )
    }
}
