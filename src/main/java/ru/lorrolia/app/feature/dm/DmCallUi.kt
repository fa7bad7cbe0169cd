/*
 * Holds a call's title, optional duration text and direction for display.
 */
package ru.lorrolia.app.feature.dm

data class DmCallUi(
    val title: String,
    val durationText: String?,
    val outgoing: Boolean,
)
