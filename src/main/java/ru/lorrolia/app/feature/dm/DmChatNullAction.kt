/*
 * Action that does nothing and returns null when invoked.
 */
package ru.lorrolia.app.feature.dm

private object DmChatNullAction : (() -> Unit?) {
    override fun invoke(): Unit? = null
}
