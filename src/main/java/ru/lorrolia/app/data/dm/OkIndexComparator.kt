/*
 * Orders OneResult.Ok values by index; each compared element must be an Ok, or the cast throws.
 */
package ru.lorrolia.app.data.dm

@PublishedApi
internal class OkIndexComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val oa = a as DmMediaSendRepository.OneResult.Ok
        val ob = b as DmMediaSendRepository.OneResult.Ok
        return compareValues(oa.index, ob.index)
    }
}
