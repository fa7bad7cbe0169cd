package ru.lorrolia.app.feature.music

/**
 * An item key function that returns null for every item.
 */
internal object MusicTrackItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
