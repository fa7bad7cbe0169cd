/*
 * Holds a message's time text, edited flag, direction and delivery state.
 */
package ru.lorrolia.app.feature.dm.components

import ru.lorrolia.app.feature.dm.DmDeliveryState

data class TimeOverlay(
    val timeText: String,
    val edited: Boolean,
    val outgoing: Boolean,
    val deliveryState: DmDeliveryState?,
)
