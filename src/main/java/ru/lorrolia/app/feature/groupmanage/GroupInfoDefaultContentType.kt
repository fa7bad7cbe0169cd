/*
 * Content-type function that ignores its item and always returns null.
 */
package ru.lorrolia.app.feature.groupmanage

internal class GroupInfoDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
