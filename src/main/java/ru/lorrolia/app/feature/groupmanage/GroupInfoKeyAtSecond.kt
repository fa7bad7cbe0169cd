/*
 * Index-to-key adapter that applies key to the item stored at idx.
 */
package ru.lorrolia.app.feature.groupmanage

internal class GroupInfoKeyAtSecond(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(idx: Int): Any = key(items[idx])
}
