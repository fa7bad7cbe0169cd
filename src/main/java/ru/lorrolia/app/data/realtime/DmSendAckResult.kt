/*
 * Lists the outcomes of a direct-message send acknowledgement as a sealed set, so a when over them
 * needs no else branch.
 */
package ru.lorrolia.app.data.realtime

import ru.lorrolia.app.data.dm.DmMessageDto

sealed interface DmSendAckResult {
    /**
     * Only this case carries the resulting message.
     */
    data class Ok(val message: DmMessageDto) : DmSendAckResult
    data class Rejected(val error: String) : DmSendAckResult
    data object Timeout : DmSendAckResult
    data object Disconnected : DmSendAckResult
    data object Malformed : DmSendAckResult
}
