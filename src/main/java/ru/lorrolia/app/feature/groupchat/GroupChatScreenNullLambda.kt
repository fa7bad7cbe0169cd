/*
 * A no-argument function object that always returns null.
 */
package ru.lorrolia.app.feature.groupchat

private class GroupChatScreenNullLambda : () -> Nothing? {

    override fun invoke(): Nothing? = null
}
