/*
 * Downloads media by storage key through the given OkHttp client and caches the files in a
 * per-account directory under the app cache. setAccount chooses the directory that later
 * ensureFile calls use, and onLogout deletes it. ensureFile checks the key, then uses the
 * in-memory map or an existing non-empty file, or else downloads via a temporary file and maps the
 * outcome to an AuthenticatedMediaResult.
 */
package ru.lorrolia.app.data.media

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.lorrolia.app.core.media.LorroliaMediaUrl

/**
 * Скачивание медиа по ключу хранилища.
 * Кэш только во внутреннем хранилище приложения ([Context.getCacheDir]), отдельный каталог на каждый аккаунт; при logout каталог текущего аккаунта удаляется.
 */
class AuthenticatedMediaRepository(
    private val appContext: Context,
    private val okHttp: OkHttpClient,
) {
    private val accountId = AtomicReference<String?>(null)

    /** Кэш key → путь для сессии после успешного [ensureFile]. */
    private val inFlight = ConcurrentHashMap<String, File>()

    fun setAccount(userInternalId: String?) {
        // Blank or whitespace-only ids are stored as null, so cacheRoot falls back to the shared
        // "anon" directory.
        accountId.set(userInternalId?.trim()?.takeIf { it.isNotEmpty() })
    }

    fun onLogout() {
        // Каталог определяется до сброса аккаунта, иначе удалялся бы каталог "anon".
        val root = cacheRoot()
        accountId.set(null)
        // The map's entries point into the directory being deleted, so they are dropped as well.
        inFlight.clear()
        runCatching { root.deleteRecursively() }
    }

    suspend fun ensureFile(storageKey: String): AuthenticatedMediaResult = withContext(Dispatchers.IO) {
        val key = storageKey.trim()
        // Keys with path separators or ".." are rejected, so the target file stays inside the
        // account directory.
        if (key.isEmpty() || key.contains("..") || key.contains('/') || key.contains('\\')) {
            return@withContext AuthenticatedMediaResult.Invalid
        }
        // A remembered path is reused only while the file still exists and is non-empty; otherwise
        // the disk check and the download run again.
        inFlight[key]?.takeIf { it.isFile && it.length() > 0L }?.let {
            return@withContext AuthenticatedMediaResult.Ok(it)
        }
        val url = LorroliaMediaUrl.fromStorageKey(key) ?: return@withContext AuthenticatedMediaResult.Invalid
        val dest = File(cacheRoot(), sanitizeFileName(key))
        if (dest.isFile && dest.length() > 0L) {
            inFlight[key] = dest
            return@withContext AuthenticatedMediaResult.Ok(dest)
        }
        try {
            val req = Request.Builder().url(url).get().build()
            okHttp.newCall(req).execute().use { resp ->
                when (resp.code) {
                    // These three codes get their own results; any other non-2xx response becomes
                    // NetworkError.
                    401 -> return@withContext AuthenticatedMediaResult.Unauthorized
                    404 -> return@withContext AuthenticatedMediaResult.NotFound
                    403 -> return@withContext AuthenticatedMediaResult.Forbidden
                }
                if (!resp.isSuccessful) {
                    return@withContext AuthenticatedMediaResult.NetworkError
                }
                val body = resp.body ?: return@withContext AuthenticatedMediaResult.Invalid
                dest.parentFile?.mkdirs()
                // The temporary file sits next to dest, so a partial download never appears under
                // dest's name; if the rename fails, the data is copied instead.
                val tmp = File.createTempFile(dest.name + ".dl", ".tmp", dest.parentFile)
                try {
                    tmp.outputStream().use { out -> body.byteStream().copyTo(out) }
                    if (!tmp.renameTo(dest)) {
                        dest.delete()
                        tmp.copyTo(dest, overwrite = true)
                    }
                } finally {
                    // After a successful rename tmp no longer exists, so this delete only removes
                    // leftovers.
                    tmp.delete()
                }
                if (dest.isFile && dest.length() > 0L) {
                    inFlight[key] = dest
                    AuthenticatedMediaResult.Ok(dest)
                } else {
                    AuthenticatedMediaResult.Invalid
                }
            }
        } catch (_: Exception) {
            AuthenticatedMediaResult.NetworkError
        }
    }

    private fun cacheRoot(): File {
        val uid = accountId.get() ?: "anon"
        val f = File(appContext.cacheDir, "gc_media/$uid")
        if (!f.exists()) {
            f.mkdirs()
        }
        return f
    }

    private fun sanitizeFileName(key: String): String {
        // Characters other than letters, digits, '.', '-' and '_' become '_', and the name is cut
        // to 180 chars; for example, "a b:c.jpg" becomes "a_b_c.jpg".
        val base = key.map { ch -> if (ch.isLetterOrDigit() || ch == '.' || ch == '-' || ch == '_') ch else '_' }
            .joinToString("")
            .take(180)
        return base.ifBlank { "file" }
    }
}
