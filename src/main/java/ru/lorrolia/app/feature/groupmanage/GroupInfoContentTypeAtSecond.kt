/*
 * Applies contentType to the item stored at idx and returns that result.
 */
package ru.lorrolia.app.feature.groupmanage

internal class GroupInfoContentTypeAtSecond(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
