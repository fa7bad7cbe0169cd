/*
 * Two-case sealed type marking a group message as outgoing or incoming.
 */
package ru.lorrolia.app.feature.groupchat

sealed interface GroupMessageDirection {
    data object Outgoing : GroupMessageDirection
    data object Incoming : GroupMessageDirection
}
