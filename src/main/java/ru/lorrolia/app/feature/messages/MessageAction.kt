/*
 * Describes a menu action for a message: a label, a danger flag and a click handler.
 */
package ru.lorrolia.app.feature.messages

data class MessageAction(val label: String, val danger: Boolean = false, val onClick: () -> Unit)
