/*
 * Wraps a single DmMessageDto carried by a receive event.
 */
package ru.lorrolia.app.data.realtime

import ru.lorrolia.app.data.dm.DmMessageDto

data class ChatReceiveEvent(val message: DmMessageDto)
