package ru.lorrolia.app.data.e2ee.media

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Disk cache for downloaded, already-decrypted E2EE media.
 * Files live under app cacheDir.
 *
 * Layout: cacheDir/e2ee_media/<accountId>/<sha256Hex(mediaId)[0..40]>.<ext>
 */
class E2eeMediaTempStore private constructor(private val root: File) {

    constructor(context: Context) : this(File(context.cacheDir, "e2ee_media").apply { mkdirs() })

    /**
     * Metadata lives only in memory, so after a restart getReady returns null for files already on
     * disk until they are committed again.
     */
    private val meta = ConcurrentHashMap<String, CacheMeta>() // key: "$accountId|$mediaId"

    init { root.mkdirs() }

    fun accountDir(accountId: String): File {
        // A blank id maps to "_anon". Example: "a/b" becomes "a_b", so it never escapes the root.
        val safe = accountId.trim().ifEmpty { "_anon" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(root, safe).apply { mkdirs() }
    }

    fun partFile(accountId: String, mediaId: String): File =
        File(accountDir(accountId), "${hashName(mediaId)}.part")

    fun readyFile(accountId: String, mediaId: String, extension: String?): File {
        // Example: " .JPEG " becomes "jpeg". Taking 8 before filtering keeps the result at most 8
        // characters.
        val ext = extension?.trim()?.lowercase()?.take(8)?.filter { it.isLetterOrDigit() }
        val suffix = if (ext.isNullOrEmpty()) ".bin" else ".$ext"
        return File(accountDir(accountId), "${hashName(mediaId)}$suffix")
    }

    /** Alive cache hit, or null if missing/expired. expired entry is deleted. */
    fun getReady(accountId: String, mediaId: String): File? {
        val m = meta[cacheKey(accountId, mediaId)] ?: return null
        if (!m.readyFile.isFile) { meta.remove(cacheKey(accountId, mediaId)); return null }
        // Age is measured from commit time, not last access.
        if (System.currentTimeMillis() - m.createdAtMs > TTL_MS) {
            deleteReady(accountId, mediaId)
            return null
        }
        return m.readyFile
    }

    /** Moves `.part` to ready (copying if rename fails) and records it in the cache.
     * Returns the ready file, or null if the part or the ready file is missing. */
    fun commitReady(accountId: String, mediaId: String, part: File, ready: File): File? {
        if (!part.isFile) return null
        if (ready.exists()) ready.delete()
        // A rename can fail, for example across filesystems. The fallback copies the file and then
        // removes the part.
        if (!part.renameTo(ready)) {
            part.copyTo(ready, overwrite = true); part.delete()
        }
        if (!ready.isFile) return null
        meta[cacheKey(accountId, mediaId)] = CacheMeta(
            accountId = accountId,
            mediaId = mediaId,
            readyFile = ready,
            createdAtMs = System.currentTimeMillis(),
            bytes = ready.length(),
        )
        // Runs after the new entry is recorded so its size counts. Entries are evicted oldest
        // first until the account total is at most 256 MiB; the newest entry is always kept.
        enforceQuota(accountId)
        return ready
    }

    fun deletePart(part: File) { runCatching { if (part.exists()) part.delete() } }

    fun deleteReady(accountId: String, mediaId: String) {
        val key = cacheKey(accountId, mediaId)
        meta.remove(key)?.let { runCatching { it.readyFile.delete() } }
    }

    fun wipeAccount(accountId: String) {
        // The trailing "|" keeps "ab" from matching keys of account "abc".
        meta.keys.filter { it.startsWith("$accountId|") }.forEach { meta.remove(it) }
        accountDir(accountId).listFiles()?.forEach { f -> runCatching { f.delete() } }
    }

    fun wipeAll() {
        meta.clear()
        root.listFiles()?.forEach { accountDir -> accountDir.listFiles()?.forEach { f -> runCatching { f.delete() } }; runCatching { accountDir.delete() } }
    }

    /** Startup sweep: stale `.part`, expired/missing metadata, TTL pass. */
    fun startupCleanup() {
        // Every .part file is deleted regardless of age, so this must run before any download
        // starts writing one.
        root.walkTopDown().forEach { f ->
            if (f.isFile && f.name.endsWith(".part")) runCatching { f.delete() }
        }
        val now = System.currentTimeMillis()
        meta.entries.removeIf { (_, m) ->
            val dead = (now - m.createdAtMs) > TTL_MS || !m.readyFile.isFile
            if (dead) runCatching { m.readyFile.delete() }
            dead
        }
    }

    private fun enforceQuota(accountId: String) {
        val items = meta.values.filter { it.accountId == accountId }.sortedBy { it.createdAtMs }
        var total = items.sumOf { it.bytes }
        var i = 0
        while (total > MAX_BYTES_PER_ACCOUNT && i < items.size - 1) {
            val m = items[i++]; meta.remove(cacheKey(m.accountId, m.mediaId))
            runCatching { m.readyFile.delete() }
            total -= m.bytes
        }
    }

    private fun cacheKey(accountId: String, mediaId: String) = "$accountId|$mediaId"

    private fun hashName(mediaId: String): String {
        val d = MessageDigest.getInstance("SHA-256")
        // 40 hex characters keep 160 of the 256 digest bits.
        return d.digest(mediaId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(40)
    }

    data class CacheMeta(
        val accountId: String,
        val mediaId: String,
        val readyFile: File,
        val createdAtMs: Long,
        val bytes: Long,
    )

    companion object {
        /**
         * 21,600,000 ms.
         */
        const val TTL_MS = 6L * 60 * 60 * 1000 // 6 hours
        /**
         * 268,435,456 bytes.
         */
        const val MAX_BYTES_PER_ACCOUNT: Long = 256L * 1024 * 1024

        /** For tests only. */
        fun forTesting(rootDir: File) =
            E2eeMediaTempStore(File(rootDir, "e2ee_media").apply { mkdirs() })
    }
}
