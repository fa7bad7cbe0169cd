/*
 * Key function that returns null for any item and so gives no explicit key.
 */
package ru.lorrolia.app.feature.settings

private object ProfileLookItemNoKey : (Any?) -> Any?
{
    override fun invoke(
        any: Any?,
    ) = null
}
