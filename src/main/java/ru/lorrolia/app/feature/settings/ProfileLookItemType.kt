package ru.lorrolia.app.feature.settings

/**
 * Content type lambda for profile look grid
 */
private class ProfileLookItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any?
{
    /**
     * Maps a grid index to its item; index must lie within items.
     */
    override fun invoke(
        index: Int,
    ): Any? {
        return contentType.invoke(
            items[index],
        )
    }
}
