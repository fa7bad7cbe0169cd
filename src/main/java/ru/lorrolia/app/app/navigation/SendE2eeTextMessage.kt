/*
 * Prepares an end-to-end encrypted text payload through the application's dmSendRepository, then
 * sends it.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.data.dm.DmSendPrepareResult
import ru.lorrolia.app.data.realtime.DmSendAckResult

/** Шифрует текст и отправляет его; true — если отправка подтверждена. */
internal class SendE2eeTextMessage(
    private val app: LorroliaApplication,
    private val user: AuthUser,
) : suspend (String, String) -> Boolean {
    /**
     * roomId is passed in as peerId, and the captured user's internal id is the sender.
     */
    override suspend fun invoke(roomId: String, plaintext: String): Boolean {
        val repository = app.dmSendRepository
        val prepared = repository.prepareE2eeTextPayload(
            currentUserId = user.userInternalId,
            peerId = roomId,
            text = plaintext,
        )
        // Any result other than Ready returns false before anything is sent.
        if (prepared !is DmSendPrepareResult.Ready) return false
        // Only an Ok acknowledgement yields true.
        return repository.sendPrepared(prepared.payloadJson) is DmSendAckResult.Ok
    }
}
