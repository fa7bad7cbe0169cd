package ru.lorrolia.app.feature.dialogs

/**
 * Key provider for unified search rows.
 */
internal class GlobalSearchHitKey(
    private val key: (GlobalSearchHit) -> Any?,
    private val items: List<GlobalSearchHit>,
) : (Int) -> Any? {
    /**
     * A null key makes the lazy list key this row by its position.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
