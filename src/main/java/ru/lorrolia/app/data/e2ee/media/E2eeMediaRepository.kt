/*
 * Loads and decrypts end-to-end encrypted attachments for the current account and tracks a load
 * state per media id. Callers register descriptors, then call ensureLoaded, which returns a cached
 * ready state, or a file the temp store already holds, or else downloads under a global semaphore.
 * A download decrypts either into memory or to a part file that the temp store then commits. The
 * descriptors, states and per-id locks live in shared concurrent maps. A non-blank account must be
 * set first, and switching account or logging out drops all of them and wipes that account's temp
 * files.
 */
package ru.lorrolia.app.data.e2ee.media

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.lorrolia.app.core.media.LorroliaMediaUrl

/**
 * Low-level E2EE attachment loader. No Compose imports — only IO, crypto, and temp storage.
 */
class E2eeMediaRepository(
    private val okHttp: OkHttpClient,
    private val decryptor: E2eeMediaDecryptor,
    private val tempStore: E2eeMediaTempStore,
) {
    /**
     * Keyed by mediaId; a descriptor replaced by register has its secrets wiped.
     */
    private val descriptors = ConcurrentHashMap<String, E2eeMediaDescriptor>()
    private val states = ConcurrentHashMap<String, E2eeMediaLoadState>()
    /**
     * One mutex per media id, so concurrent callers for the same id wait and then reuse the stored
     * result instead of downloading twice.
     */
    private val inFlight = ConcurrentHashMap<String, Mutex>()
    /**
     * Limits downloads across all ids to MAX_CONCURRENT; it is taken only after the per-id lock is
     * held.
     */
    private val downloadSemaphore = Semaphore(MAX_CONCURRENT)
    private val registerLock = Mutex()
    @Volatile
    private var accountId: String = ""

    /**
     * A blank id is ignored; switching to a different non-empty id clears the previous account's
     * descriptors, states and temp files before adopting the new one.
     */
    fun setAccount(userInternalId: String) {
        val id = userInternalId.trim()
        if (id.isEmpty()) return
        if (accountId.isNotEmpty() && accountId != id) {
            clearAccount(accountId)
        }
        accountId = id
    }

    /**
     * putIfAbsent keeps any existing state, so re-registering an id that is already ready does not
     * reset it.
     */
    fun register(descriptorsIn: List<E2eeMediaDescriptor>) {
        for (d in descriptorsIn) {
            this.descriptors.put(d.mediaId, d)?.wipeSecrets()
            states.putIfAbsent(d.mediaId, E2eeMediaLoadState.ReadyToLoad)
        }
    }

    /**
     * Unknown ids report ReadyToLoad rather than null.
     */
    fun stateOf(mediaId: String): E2eeMediaLoadState =
        states[mediaId] ?: E2eeMediaLoadState.ReadyToLoad

    fun snapshotStates(): Map<String, E2eeMediaLoadState> = states.toMap()

    suspend fun ensureLoaded(
        mediaId: String,
        preferMemoryForPhoto: Boolean = true,
    ): E2eeMediaLoadState = withContext(Dispatchers.IO) {
        // The account is read once, so the whole load, including temp store paths, uses one id
        // even if setAccount runs meanwhile.
        val account = accountId
        if (account.isEmpty()) return@withContext E2eeMediaLoadState.AuthError
        // Lock-free fast path for ids that are already ready.
        when (val s = states[mediaId]) {
            is E2eeMediaLoadState.ReadyBytes, is E2eeMediaLoadState.ReadyFile -> return@withContext s
            else -> Unit
        }
        val gate = inFlight.getOrPut(mediaId) { Mutex() }
        gate.withLock {
            // Checked again under the lock, because another caller may have finished this id while
            // we waited.
            when (val s = states[mediaId]) {
                is E2eeMediaLoadState.ReadyBytes, is E2eeMediaLoadState.ReadyFile -> return@withLock s
                else -> Unit
            }
            // A missing descriptor means no key material, reported as CryptoError.
            val desc = descriptors[mediaId] ?: return@withLock E2eeMediaLoadState.CryptoError
            tempStore.getReady(account, mediaId)?.let { file ->
                val ready = E2eeMediaLoadState.ReadyFile(
                    file.absolutePath,
                    desc.mime,
                    E2eeMediaPayloadParser.sanitizeDisplayName(desc.name),
                )
                states[mediaId] = ready
                return@withLock ready
            }
            // Set before waiting for a permit, so queued loads already show Downloading.
            states[mediaId] = E2eeMediaLoadState.Downloading
            downloadSemaphore.withPermit {
                download(mediaId, account, desc, preferMemoryForPhoto)
            }
        }
    }

    private suspend fun download(
        mediaId: String,
        account: String,
        desc: E2eeMediaDescriptor,
        preferMemoryForPhoto: Boolean,
    ): E2eeMediaLoadState {
        // A storage key that yields no URL is reported as Missing without any request.
        val url = LorroliaMediaUrl.fromStorageKey(desc.storageKey)
            ?: return setState(mediaId, E2eeMediaLoadState.Missing)
        val request = Request.Builder().url(url).get().build()
        val response = try {
            okHttp.newCall(request).execute()
        } catch (_: Exception) {
            return setState(mediaId, E2eeMediaLoadState.NetworkError)
        }
        response.use {
            // For example, 401 or 403 gives AuthError, 404 gives Missing, and 304 or 500 gives
            // NetworkError.
            when {
                it.code == 401 || it.code == 403 ->
                    return setState(mediaId, E2eeMediaLoadState.AuthError)
                it.code == 404 ->
                    return setState(mediaId, E2eeMediaLoadState.Missing)
                it.code !in 200..299 ->
                    return setState(mediaId, E2eeMediaLoadState.NetworkError)
            }
            val body = response.body ?: return setState(mediaId, E2eeMediaLoadState.NetworkError)
            states[mediaId] = E2eeMediaLoadState.Decrypting
            // Only legacy secretbox photos take the in-memory path, and only when the caller
            // prefers it; body.bytes() reads the whole response into memory.
            if (preferMemoryForPhoto &&
                desc.kind == E2eeMediaKind.PHOTO &&
                desc.format == E2eeMediaFormat.LEGACY_SECRETBOX
            ) {
                when (val out = decryptor.decryptSmall(body.bytes(), desc)) {
                    is E2eeMediaDecryptOutcome.Bytes ->
                        return setState(
                            mediaId,
                            E2eeMediaLoadState.ReadyBytes(out.plaintext, out.mime),
                        )
                    is E2eeMediaDecryptOutcome.Unsupported ->
                        return setState(mediaId, E2eeMediaLoadState.Unsupported)
                    else -> return setState(mediaId, E2eeMediaLoadState.CryptoError)
                }
            }
            val extension = extensionFrom(desc)
            val partFile = tempStore.partFile(account, mediaId)
            // Removes a leftover part file from an earlier interrupted attempt before decrypting
            // into it.
            tempStore.deletePart(partFile)
            val out = body.byteStream().use { input ->
                decryptor.decryptStreamingToPart(input, partFile, desc)
            }
            when (out) {
                is E2eeMediaDecryptOutcome.FileReady -> {
                    val target = tempStore.readyFile(account, mediaId, extension)
                    // A null result means the temp store could not commit, so the part file is
                    // removed and the load reports CryptoError.
                    val ready = tempStore.commitReady(account, mediaId, partFile, target)
                    if (ready == null) {
                        tempStore.deletePart(partFile)
                        return setState(mediaId, E2eeMediaLoadState.CryptoError)
                    }
                    return setState(
                        mediaId,
                        E2eeMediaLoadState.ReadyFile(ready.absolutePath, desc.mime, out.fileName),
                    )
                }
                is E2eeMediaDecryptOutcome.Unsupported -> {
                    tempStore.deletePart(partFile)
                    return setState(mediaId, E2eeMediaLoadState.Unsupported)
                }
                is E2eeMediaDecryptOutcome.Bytes -> {
                    tempStore.deletePart(partFile)
                    return setState(mediaId, E2eeMediaLoadState.ReadyBytes(out.plaintext, out.mime))
                }
                else -> {
                    tempStore.deletePart(partFile)
                    return setState(mediaId, E2eeMediaLoadState.CryptoError)
                }
            }
        }
    }

    /**
     * Removes every registered id, since the maps are not split per account; temp files are wiped
     * only for a non-blank id.
     */
    fun clearAccount(accountId: String = this.accountId) {
        for (id in descriptors.keys.toList()) {
            descriptors.remove(id)?.wipeSecrets()
            states.remove(id)
            inFlight.remove(id)
        }
        if (accountId.isNotBlank()) {
            tempStore.wipeAccount(accountId)
        }
    }

    /**
     * The account is reset after clearing, so later ensureLoaded calls return AuthError until
     * setAccount runs again.
     */
    fun onLogout() {
        clearAccount(accountId)
        accountId = ""
    }

    private fun setState(mediaId: String, state: E2eeMediaLoadState): E2eeMediaLoadState {
        states[mediaId] = state
        return state
    }

    /**
     * The name wins over the mime type: "report.final.pdf" gives "pdf". "photo." ends in a dot, so
     * it falls through to the mime type, where "IMAGE/PNG" gives "png" and an unlisted type gives
     * null.
     */
    private fun extensionFrom(desc: E2eeMediaDescriptor): String? {
        val name = desc.name
        if (!name.isNullOrBlank()) {
            val dot = name.lastIndexOf('.')
            if (dot >= 0 && dot < name.length - 1) return name.substring(dot + 1)
        }
        return when (desc.mime?.lowercase(Locale.ROOT)) {
            "image/jpeg", "image/jpg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            "video/mp4" -> "mp4"
            "audio/mp4", "audio/m4a" -> "m4a"
            "audio/mpeg", "audio/mp3" -> "mp3"
            "application/pdf" -> "pdf"
            else -> null
        }
    }

    companion object {
        const val MAX_CONCURRENT = 3
    }
}
