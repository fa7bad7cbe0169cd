/*
 * Wraps a single DmMessageDto carried by an update event.
 */
package ru.lorrolia.app.data.realtime

import ru.lorrolia.app.data.dm.DmMessageDto

data class ChatUpdatedEvent(val message: DmMessageDto)
