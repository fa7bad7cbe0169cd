/*
 * Loads pages of direct-message history with one peer and turns them into UI models, decrypting
 * end-to-end encrypted entries along the way. loadInitial and loadOlder both go through loadPage,
 * which normalizes the ids, calls the API on the IO dispatcher, sorts the HTTP outcome into a
 * DmHistoryResult and hands the raw list to mapPage. mapPage runs on the Default dispatcher,
 * decrypts each eligible message through the injected function, registers any media descriptors it
 * finds, and drops messages whose id was already seen. remapLoaded rebuilds UI models from raw
 * messages that were already fetched, without calling the API.
 */
package ru.lorrolia.app.data.dm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lorrolia.app.data.e2ee.E2eeDecryptResult
import ru.lorrolia.app.data.e2ee.E2eeMessageEnvelopeDto
import ru.lorrolia.app.data.e2ee.E2eeRepository
import ru.lorrolia.app.data.e2ee.media.E2eeMediaPayloadParser
import ru.lorrolia.app.data.e2ee.media.E2eeMediaRepository
import ru.lorrolia.app.feature.dm.DmMessageUiModel

class DmRepository(
    private val api: DmApi,
    private val decryptMessage: suspend (String, E2eeMessageEnvelopeDto) -> E2eeDecryptResult,
    private val e2eeMediaRepository: E2eeMediaRepository? = null,
) {
    /**
     * With no media repository, decrypted media elements are still parsed, but the null-safe
     * register call does nothing.
     */
    constructor(api: DmApi, e2eeRepository: E2eeRepository) : this(
        api = api,
        decryptMessage = { self, env -> e2eeRepository.decryptMessage(self, env) },
        e2eeMediaRepository = null,
    )

    constructor(
        api: DmApi,
        e2eeRepository: E2eeRepository,
        e2eeMediaRepository: E2eeMediaRepository,
    ) : this(
        api = api,
        decryptMessage = { self, env -> e2eeRepository.decryptMessage(self, env) },
        e2eeMediaRepository = e2eeMediaRepository,
    )

    suspend fun loadInitial(
        peerId: String,
        currentUserId: String,
        limit: Int = DEFAULT_LIMIT,
    ): DmHistoryResult = loadPage(
        peerId = peerId,
        currentUserId = currentUserId,
        before = null,
        limit = limit,
    )

    /**
     * A null or blank beforeMessageId gives the same request as loadInitial, because loadPage
     * drops blank cursors.
     */
    suspend fun loadOlder(
        peerId: String,
        currentUserId: String,
        beforeMessageId: String?,
        limit: Int = DEFAULT_LIMIT,
    ): DmHistoryResult = loadPage(
        peerId = peerId,
        currentUserId = currentUserId,
        before = beforeMessageId,
        limit = limit,
    )

    /**
     * Uses currentUserId as given, without the normalization that loadPage applies.
     */
    suspend fun remapLoaded(
        rawMessages: List<DmMessageDto>,
        currentUserId: String,
    ): List<DmMessageUiModel> = withContext(Dispatchers.Default) {
        mapPage(rawMessages, currentUserId)
    }

    private suspend fun loadPage(
        peerId: String,
        currentUserId: String,
        before: String?,
        limit: Int,
    ): DmHistoryResult = withContext(Dispatchers.IO) {
        val normalizedPeer = DmMessageMapper.normalizeId(peerId)
        val normalizedUser = DmMessageMapper.normalizeId(currentUserId)
        // An id that normalizes to empty ends the call before any request is made, and it is
        // reported as InvalidResponse.
        if (normalizedPeer.isEmpty() || normalizedUser.isEmpty()) {
            return@withContext DmHistoryResult.InvalidResponse
        }

        // Any failure while fetching or mapping the page is reported as a network error
        try {
            // For example, a limit of 0 becomes 1, and 500 becomes MAX_LIMIT, which is 100.
            val safeLimit = limit.coerceIn(1, MAX_LIMIT)
            val safeBefore = before?.takeIf { it.isNotBlank() }

            val response = api.getMessages(normalizedPeer, safeLimit, safeBefore)

            // These codes get their own results first; any other non-success status falls through
            // to InvalidResponse below.
            when (response.code()) {
                401 -> return@withContext DmHistoryResult.Unauthorized
                403 -> return@withContext DmHistoryResult.Forbidden
                404 -> return@withContext DmHistoryResult.NotFound
            }

            if (!response.isSuccessful) {
                return@withContext DmHistoryResult.InvalidResponse
            }

            val body = response.body() ?: return@withContext DmHistoryResult.InvalidResponse

            val uiMessages = mapPage(body.messages, normalizedUser)
            // An empty page forces hasMore to false whatever the server sent, and a null hasMore
            // also counts as false.
            val hasMore = if (body.messages.isEmpty()) false else body.hasMore == true
            // Taken after mapping and deduplication, so it is null when no message in the page
            // survived mapping.
            val oldestId = uiMessages.firstOrNull()?.id

            DmHistoryResult.Ok(
                uiMessages,
                body.messages,
                hasMore,
                oldestId,
            )
        } catch (_: Exception) {
            DmHistoryResult.NetworkError
        }
    }

    private suspend fun mapPage(
        dtos: List<DmMessageDto>,
        currentUserId: String,
    ): List<DmMessageUiModel> = withContext(Dispatchers.Default) {
        // The media repository is switched to the current account before any descriptors from this
        // page are registered.
        e2eeMediaRepository?.setAccount(currentUserId)
        val result = ArrayList<DmMessageUiModel>(dtos.size)
        val seenIds = HashSet<String>(dtos.size * 2)

        for (dto in dtos) {
            // Only messages flagged e2ee whose type is not "call" are decrypted; all others are
            // mapped with a null decryption result.
            val decrypted = if (dto.e2ee == true && !DmMessageMapper.normalizeId(dto.messageType).equals("call", ignoreCase = true)) {
                decryptMessage(currentUserId, DmMessageMapper.toEnvelope(dto))
            } else {
                null
            }

            if (decrypted is E2eeDecryptResult.Success && decrypted.payload.mediaElements.isNotEmpty()) {
                val messageId = DmMessageMapper.normalizeId(dto.id)
                val descriptors = E2eeMediaPayloadParser.parseItems(
                    messageId,
                    decrypted.payload.mediaElements,
                )
                // Descriptors are keyed by the normalized message id, so media can be looked up
                // per message later.
                e2eeMediaRepository?.register(descriptors)
            }

            val mapped = DmMessageMapper.map(
                dto,
                currentUserId,
                decrypted,
            ) ?: continue
            // A null from the mapper skips the message, and for duplicate ids the first occurrence
            // in the page is kept.
            if (seenIds.add(mapped.id)) {
                result.add(mapped)
            }
        }

        result
    }

    companion object {
        const val DEFAULT_LIMIT: Int = 50
        const val MAX_LIMIT: Int = 100
    }
}
