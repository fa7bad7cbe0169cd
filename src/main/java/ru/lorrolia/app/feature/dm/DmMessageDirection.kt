/*
 * Limits a message direction to exactly two singleton values, Outgoing and Incoming.
 */
package ru.lorrolia.app.feature.dm

sealed interface DmMessageDirection {
    data object Outgoing : DmMessageDirection

    data object Incoming : DmMessageDirection
}
