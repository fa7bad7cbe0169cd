package ru.lorrolia.app.feature.channels

/** Тип содержимого строки списка каналов/групп по умолчанию — всегда null. */
internal object DiscoverItemKey : Function1<Any?, Void?> {
    /**
     * Null for every row, so all rows share one content type.
     */
    override fun invoke(p1: Any?): Void? = null
}
