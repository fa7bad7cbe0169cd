/*
 * A function object that ignores its argument and always returns null.
 */
package ru.lorrolia.app.feature.advanced.voice

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
