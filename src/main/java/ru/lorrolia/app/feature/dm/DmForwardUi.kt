/*
 * Holds the display data for a forwarded message: the source channel title, a text snippet and the
 * media count.
 */
package ru.lorrolia.app.feature.dm

data class DmForwardUi(
    val channelTitle: String,
    val snippet: String,
    val mediaCount: Int,
)
