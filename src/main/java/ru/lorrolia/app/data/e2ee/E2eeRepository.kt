/*
 * Registers this device's identity key with the end-to-end encryption API, fetches and validates
 * the device key lists of peers and of the user's own account, and decrypts incoming envelopes.
 * Device lists are kept in two in-memory maps keyed by trimmed id and reused for five minutes.
 * Cache reads and writes take a shared mutex, but the invalidate and clear methods remove entries
 * directly from the concurrent maps. A successful registration drops the own-device entry, so the
 * next own-device lookup refetches. Decryption uses the current identity plus historical secret
 * keys and zeroes the historical keys afterwards.
 */
package ru.lorrolia.app.data.e2ee

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import retrofit2.Response
import ru.lorrolia.app.core.crypto.E2eeEncoding

class E2eeRepository(
    private val api: E2eeApi,
    private val identityStore: E2eeIdentityStorePort,
    private val decryptor: E2eeMessageDecryptor,
    private val historicalStore: E2eeHistoricalIdentityStorePort,
    private val json: Json,
) {
    /**
     * Peer device lists keyed by trimmed peer id. Expired entries are skipped on read, not
     * evicted, and are overwritten by the next fetch.
     */
    private val peerCache = ConcurrentHashMap<String, CachedPeerDevices>()
    /**
     * Same shape as peerCache, but holds the user's own device lists, filled by
     * getOwnDevicesCached.
     */
    private val ownCache = ConcurrentHashMap<String, CachedPeerDevices>()
    private val cacheMutex = Mutex()

    val historicalIdentityRevision: StateFlow<Long> = historicalStore.revision

    suspend fun ensureIdentityRegistered(userInternalId: String): E2eeEnsureResult =
        withContext(Dispatchers.IO) {
            // Absent and StorageFailure both become StorageFailure, so callers cannot tell a
            // missing identity from a storage error.
            val identity = when (val loaded = identityStore.getOrCreate(userInternalId)) {
                is E2eeIdentityLoadResult.Ok -> loaded.identity
                is E2eeIdentityLoadResult.Absent -> return@withContext E2eeEnsureResult.StorageFailure
                is E2eeIdentityLoadResult.StorageFailure -> return@withContext E2eeEnsureResult.StorageFailure
            }
            try {
                val response = api.registerDevice(
                    E2eeRegisterDeviceRequest(
                        deviceId = identity.deviceId,
                        identityPublicKey = E2eeEncoding.encodeStandardBase64(identity.publicKey),
                        deviceName = identity.deviceName,
                    ),
                )
                // Any non-success code other than 401 or 409 becomes InvalidResponse. Every
                // exception thrown by the call, not only I/O failures, becomes NetworkError.
                when {
                    response.isSuccessful -> {
                        // Without this, getOwnDevices could keep returning a cached list without
                        // this device for up to PEER_CACHE_TTL_MS.
                        invalidateOwnDevices(identity.userInternalId)
                        E2eeEnsureResult.Registered(identity)
                    }
                    response.code() == 401 -> E2eeEnsureResult.Unauthorized
                    response.code() == 409 -> E2eeEnsureResult.IdentityMismatch
                    else -> E2eeEnsureResult.InvalidResponse
                }
            } catch (_: HttpException) {
                E2eeEnsureResult.NetworkError
            } catch (_: IOException) {
                E2eeEnsureResult.NetworkError
            } catch (_: Exception) {
                E2eeEnsureResult.NetworkError
            }
        }

    suspend fun getPeerDevices(peerId: String, forceRefresh: Boolean = false): E2eePeerDevicesResult =
        withContext(Dispatchers.IO) {
            val trimmed = peerId.trim()
            // A blank or whitespace-only id fails before any cache lookup or network call.
            if (trimmed.isEmpty()) return@withContext E2eePeerDevicesResult.InvalidResponse
            // forceRefresh skips only the cache read. mapPeerResponse still stores the fresh
            // result.
            if (!forceRefresh) {
                cacheMutex.withLock {
                    val cached = peerCache[trimmed]
                    // Example: an entry cached at time t is served at t + 299 000 ms and refetched
                    // at t + 300 001 ms.
                    if (cached != null && !cached.isExpired()) {
                        return@withContext E2eePeerDevicesResult.Ok(cached.registered, cached.devices)
                    }
                }
            }
            try {
                mapPeerResponse(trimmed, api.peerDevices(trimmed))
            } catch (_: IOException) {
                E2eePeerDevicesResult.NetworkError
            } catch (_: Exception) {
                E2eePeerDevicesResult.NetworkError
            }
        }

    /**
     * Delegates unchanged, so both entry points share one cache and one error mapping.
     */
    suspend fun getOwnDevices(userInternalId: String, forceRefresh: Boolean = false): E2eePeerDevicesResult =
        getOwnDevicesCached(userInternalId, forceRefresh)

    suspend fun getOwnDevicesCached(
        userInternalId: String,
        forceRefresh: Boolean = false,
    ): E2eePeerDevicesResult =
        withContext(Dispatchers.IO) {
            val trimmed = userInternalId.trim()
            if (trimmed.isEmpty()) return@withContext E2eePeerDevicesResult.InvalidResponse
            if (!forceRefresh) {
                cacheMutex.withLock {
                    val cached = ownCache[trimmed]
                    if (cached != null && !cached.isExpired()) {
                        return@withContext E2eePeerDevicesResult.Ok(cached.registered, cached.devices)
                    }
                }
            }
            try {
                val response = api.ownDevices(trimmed)
                when {
                    // Specific codes are checked before isSuccessful, so 401, 403 and 404 get
                    // their own results and other failures become InvalidResponse.
                    response.code() == 401 -> E2eePeerDevicesResult.Unauthorized
                    response.code() == 403 -> E2eePeerDevicesResult.Forbidden
                    response.code() == 404 -> E2eePeerDevicesResult.NotFound
                    !response.isSuccessful -> E2eePeerDevicesResult.InvalidResponse
                    else -> {
                        val body = response.body() ?: return@withContext E2eePeerDevicesResult.InvalidResponse
                        val devices = validateDevices(body.devices)
                        // The account counts as registered if the server says so or if at least
                        // one device passed validation. A null flag with no valid devices yields
                        // false.
                        val registered = body.registered == true || devices.isNotEmpty()
                        cacheMutex.withLock {
                            ownCache[trimmed] = CachedPeerDevices(registered, devices, System.currentTimeMillis())
                        }
                        E2eePeerDevicesResult.Ok(registered, devices)
                    }
                }
            } catch (_: IOException) {
                E2eePeerDevicesResult.NetworkError
            } catch (_: Exception) {
                E2eePeerDevicesResult.NetworkError
            }
        }

    /**
     * Trims the id to match the key used when caching. Takes no mutex.
     */
    fun invalidateOwnDevices(userInternalId: String) {
        ownCache.remove(userInternalId.trim())
    }

    suspend fun decryptMessage(
        userInternalId: String,
        envelope: E2eeMessageEnvelopeDto,
    ): E2eeDecryptResult =
        withContext(Dispatchers.Default) {
            // Uses get rather than getOrCreate, so a missing identity yields NoIdentity instead of
            // creating a new one.
            val identity = when (val loaded = identityStore.get(userInternalId)) {
                is E2eeIdentityLoadResult.Ok -> loaded.identity
                else -> return@withContext E2eeDecryptResult.NoIdentity
            }
            // Historical secrets are handed to the decryptor as fallback keys alongside the
            // current identity.
            val fallback = historicalStore.listSecrets(userInternalId)
            try {
                decryptor.decrypt(identity, envelope, fallback)
            } finally {
                // Wipe historical secret keys from memory once decryption is done.
                fallback.forEach { secret -> secret.secretKey.fill(0) }
            }
        }

    fun invalidatePeer(peerId: String) {
        peerCache.remove(peerId.trim())
    }

    /**
     * Empties both device caches without taking cacheMutex. The stored identity and historical
     * keys are not touched.
     */
    fun clearRuntimeCache() {
        peerCache.clear()
        ownCache.clear()
    }

    suspend fun deleteHistoricalIdentitiesForAccount(userInternalId: String) {
        // Leaves the runtime device caches as they are.
        historicalStore.deleteAllForAccount(userInternalId)
    }

    private suspend fun mapPeerResponse(
        peerId: String,
        response: Response<E2eePeerKeyResponse>,
    ): E2eePeerDevicesResult =
        when {
            response.code() == 401 -> E2eePeerDevicesResult.Unauthorized
            response.code() == 403 -> E2eePeerDevicesResult.Forbidden
            response.code() == 404 -> E2eePeerDevicesResult.NotFound
            !response.isSuccessful -> E2eePeerDevicesResult.InvalidResponse
            else -> {
                val body = response.body() ?: return E2eePeerDevicesResult.InvalidResponse
                var devices = validateDevices(body.devices)
                // Fall back to the single legacy identity key when no device list is published.
                if (devices.isEmpty()) {
                    // The legacy key is read only when no listed device passed validation. If that
                    // key is also invalid, devices stays empty.
                    val legacy = body.identityPublicKey?.let { validateSingleLegacy(it) }
                    if (legacy != null) devices = listOf(legacy)
                }
                val registered = body.registered == true || devices.isNotEmpty()
                cacheMutex.withLock {
                    // Empty and unregistered results are cached too, so a "not registered" answer
                    // is reused until it expires or invalidatePeer is called.
                    peerCache[peerId] = CachedPeerDevices(registered, devices, System.currentTimeMillis())
                }
                E2eePeerDevicesResult.Ok(registered, devices)
            }
        }

    private fun validateDevices(raw: List<E2eeDeviceDto>): List<E2eeRemoteDevice> =
        raw.mapNotNull { dto ->
            val deviceId = dto.deviceId?.trim().orEmpty()
            val keyText = dto.identityPublicKey?.trim().orEmpty()
            // A device missing its id or key is dropped rather than failing the whole response.
            if (deviceId.isEmpty() || keyText.isEmpty()) return@mapNotNull null
            val key = E2eeEncoding.decodeStandardBase64(keyText) ?: return@mapNotNull null
            // Keys must decode to exactly 32 bytes. For example, 44 base64 characters with one
            // padding character decode to 32 bytes, while 43 or 48 bytes are rejected.
            if (key.size != 32) return@mapNotNull null
            E2eeRemoteDevice(
                deviceId = deviceId,
                identityPublicKey = key,
                deviceName = dto.deviceName,
            )
        }

    /**
     * Wraps a lone key as a device under a fixed id and name, applying the same base64 and 32-byte
     * checks as validateDevices.
     */
    private fun validateSingleLegacy(keyText: String): E2eeRemoteDevice? {
        val key = E2eeEncoding.decodeStandardBase64(keyText) ?: return null
        if (key.size != 32) return null
        return E2eeRemoteDevice(
            deviceId = "migrated-primary-device",
            identityPublicKey = key,
            deviceName = "Legacy device",
        )
    }

    private data class CachedPeerDevices(
        val registered: Boolean,
        val devices: List<E2eeRemoteDevice>,
        val cachedAtMs: Long,
    ) {
        /**
         * Uses a strict comparison, so an entry exactly PEER_CACHE_TTL_MS old is still fresh.
         */
        fun isExpired(): Boolean =
            System.currentTimeMillis() - cachedAtMs > PEER_CACHE_TTL_MS
    }

    companion object {
        /**
         * 5 × 60 × 1000 = 300 000 ms, shared by the peer and own-device caches.
         */
        const val PEER_CACHE_TTL_MS = 5 * 60 * 1000L
    }
}
