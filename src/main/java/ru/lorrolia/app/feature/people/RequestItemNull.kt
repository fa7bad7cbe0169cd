/*
 * A singleton function that returns null for every request item, whatever it holds.
 */
package ru.lorrolia.app.feature.people

internal object RequestItemNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
