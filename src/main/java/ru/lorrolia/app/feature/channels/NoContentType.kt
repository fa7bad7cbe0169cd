package ru.lorrolia.app.feature.channels

/** Тип содержимого элемента списка по умолчанию: всегда null. */
object NoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, giving all items one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
