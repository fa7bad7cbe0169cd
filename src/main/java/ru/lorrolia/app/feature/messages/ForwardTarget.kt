/*
 * Holds a forward destination: its id, its title, and whether it is a group.
 */
package ru.lorrolia.app.feature.messages

data class ForwardTarget(
    val id: String,
    val title: String,
    val isGroup: Boolean,
)
