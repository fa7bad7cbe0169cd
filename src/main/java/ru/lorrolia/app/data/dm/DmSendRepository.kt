/*
 * Builds an encrypted direct-message payload and then sends it over the realtime connection in two
 * separate steps. Text sends first pass through prepareE2eeTextPayload, which turns the text into
 * a plaintext body. prepareE2eeSecurePayload then checks the ids, makes sure the sender's identity
 * is registered, collects the peer's and the sender's devices, encrypts the body for those devices
 * and returns Ready with the payload JSON. Callers pass the payloadJson from Ready to
 * sendPrepared, which suspends until the realtime client reports the acknowledgement.
 */
package ru.lorrolia.app.data.dm

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lorrolia.app.data.e2ee.E2eeEnsureResult
import ru.lorrolia.app.data.e2ee.E2eeMessageEncryptor
import ru.lorrolia.app.data.e2ee.E2eePeerDevicesResult
import ru.lorrolia.app.data.e2ee.E2eeRepository
import ru.lorrolia.app.data.realtime.DmSendAckResult
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

/**
 * Шифрование `chat.send` payload — склейка E2EE encryptor и [LorroliaRealtimeClient].
 */
class DmSendRepository(
    private val e2eeRepository: E2eeRepository,
    private val encryptor: E2eeMessageEncryptor,
    private val realtime: LorroliaRealtimeClient,
) {
    /**
     * Uses the default reply and refresh options and never attaches uploads, layout or spoiler
     * settings.
     */
    suspend fun prepareE2eeTextPayload(
        currentUserId: String,
        peerId: String,
        text: String,
        replyToMessageId: String? = null,
        forceRefreshDevices: Boolean = false,
    ): DmSendPrepareResult {
        // A null from normalization returns EmptyText before any identity, device or encryption
        // work is done.
        val normalized = DmSendModels.normalizeOutgoingText(text)
            ?: return DmSendPrepareResult.EmptyText
        return prepareE2eeSecurePayload(
            currentUserId = currentUserId,
            peerId = peerId,
            plaintextBodyJson = encryptor.buildPlaintextPayloadJson(normalized),
            replyToMessageId = replyToMessageId,
            forceRefreshDevices = forceRefreshDevices,
        )
    }

    /**
     * Works on Dispatchers.Default and returns the first failing check, in this order: ids,
     * attachment count, own identity, peer devices, own devices, recipient count, encryption.
     * Because the checks run in that order, a wrong peer id or too many uploads never reaches the
     * network.
     */
    suspend fun prepareE2eeSecurePayload(
        currentUserId: String,
        peerId: String,
        plaintextBodyJson: String,
        uploadIds: List<String> = emptyList(),
        replyToMessageId: String? = null,
        mediaLayout: String? = null,
        mediaSpoiler: Boolean? = null,
        forceRefreshDevices: Boolean = false,
    ): DmSendPrepareResult = withContext(Dispatchers.Default) {
        val userId = DmMessageMapper.normalizeId(currentUserId)
        val peer = DmMessageMapper.normalizeId(peerId)
        // Ids that are empty after normalization get a generic rejection before any repository
        // call is made.
        if (userId.isEmpty() || peer.isEmpty()) {
            return@withContext DmSendPrepareResult.Rejected("Нельзя отправить сообщение")
        }
        // An empty upload list is valid and is the normal case for text-only messages.
        if (uploadIds.size > DmMediaUploadLimits.MAX_ATTACHMENTS) {
            return@withContext DmSendPrepareResult.Rejected(
                "Можно прикрепить не более 10 файлов",
            )
        }

        // Only Registered lets the send continue. Storage, identity-mismatch and invalid-response
        // failures all become E2eeNotReady, so the caller cannot tell them apart.
        val ensure = e2eeRepository.ensureIdentityRegistered(userId)
        when (ensure) {
            is E2eeEnsureResult.Registered -> Unit
            E2eeEnsureResult.Unauthorized -> return@withContext DmSendPrepareResult.Unauthorized
            E2eeEnsureResult.NetworkError -> return@withContext DmSendPrepareResult.NetworkError
            E2eeEnsureResult.StorageFailure,
            E2eeEnsureResult.IdentityMismatch,
            E2eeEnsureResult.InvalidResponse,
            -> return@withContext DmSendPrepareResult.E2eeNotReady
        }

        // The same forceRefreshDevices flag is passed to both the peer lookup and the own-device
        // lookup.
        val peerResult = e2eeRepository.getPeerDevices(peer, forceRefreshDevices)
        val peerDevices = when (peerResult) {
            is E2eePeerDevicesResult.Ok -> peerResult.devices
            // These outcomes count as "no devices" and end up as PeerNoKeys, while auth and
            // network errors keep their own result types.
            E2eePeerDevicesResult.Forbidden,
            E2eePeerDevicesResult.NotFound,
            E2eePeerDevicesResult.InvalidResponse,
            -> emptyList()
            E2eePeerDevicesResult.Unauthorized -> return@withContext DmSendPrepareResult.Unauthorized
            E2eePeerDevicesResult.NetworkError -> return@withContext DmSendPrepareResult.NetworkError
        }
        if (peerDevices.isEmpty()) {
            return@withContext DmSendPrepareResult.PeerNoKeys
        }

        // Own-device failures other than auth and network errors become an empty list, so the
        // message can still be encrypted for the peer's devices alone.
        val ownResult = e2eeRepository.getOwnDevicesCached(userId, forceRefresh = forceRefreshDevices)
        val ownDevices = when (ownResult) {
            is E2eePeerDevicesResult.Ok -> ownResult.devices
            E2eePeerDevicesResult.Unauthorized -> return@withContext DmSendPrepareResult.Unauthorized
            E2eePeerDevicesResult.NetworkError -> return@withContext DmSendPrepareResult.NetworkError
            else -> emptyList()
        }
        val recipientDevices = encryptor.mergeAndDedupeDevices(peerDevices, ownDevices)
        if (recipientDevices.isEmpty()) {
            return@withContext DmSendPrepareResult.PeerNoKeys
        }
        // If the merged list has, for example, 33 devices, the method returns
        // SecureKeysUnavailable without attempting any encryption.
        if (recipientDevices.size > 32) {
            return@withContext DmSendPrepareResult.SecureKeysUnavailable
        }

        val bundleResult = encryptor.encryptBundleForDevices(plaintextBodyJson, recipientDevices)
        // Any encryption failure is reported as SecureKeysUnavailable and its cause is dropped.
        // This early return is why the getOrThrow below cannot throw.
        if (bundleResult.isFailure) {
            return@withContext DmSendPrepareResult.SecureKeysUnavailable
        }

        // The receiver is the normalized peer id, not the raw peerId argument.
        val payloadJson = DmSendModels.buildE2eePayloadJson(
            receiverId = peer,
            bundle = bundleResult.getOrThrow(),
            replyToMessageId = replyToMessageId,
            uploadIds = uploadIds,
            mediaLayout = mediaLayout,
            mediaSpoiler = mediaSpoiler,
        )
        DmSendPrepareResult.Ready(payloadJson)
    }

    /**
     * Turns the callback-based emit into a suspend call that resumes with whatever result the
     * callback delivers. emitChatSend must invoke the callback exactly once: if it never does, the
     * caller stays suspended, and a second call makes resume throw IllegalStateException.
     */
    suspend fun sendPrepared(payloadJson: String): DmSendAckResult =
        suspendCoroutine { cont ->
            realtime.emitChatSend(payloadJson) { result ->
                cont.resume(result)
            }
        }
}
