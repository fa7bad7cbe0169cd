package ru.lorrolia.app.feature.music

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.lorrolia.app.core.media.LorroliaMediaUrl
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository
import ru.lorrolia.app.data.uploads.UploadResult

/**
 * Mirror of the `/music/tracks` index, plus local storage of tracks saved
 * for offline playback.
 * Saved files live under `filesDir/music/{userId}/files/{sha256(storageKey)}`.
 */
class MusicLibrary(
    context: Context,
    private val rest: LorroliaRest,
    private val client: OkHttpClient,
    private val uploads: PlaintextUploadRepository,
    userId: String,
) {
    private val app = context.applicationContext
    private val root = File(app.filesDir, "music/$userId").apply { mkdirs() }
    private val listFile = File(root, "tracks.json")
    private val filesDir = File(root, "files").apply { mkdirs() }
    private val prefs = app.getSharedPreferences("lorrolia_music_$userId", Context.MODE_PRIVATE)

    /**
     * Read synchronously at construction, so tracks shows the last cached index before any
     * refresh; a missing or unreadable cache file gives an empty list.
     */
    private val _tracks = MutableStateFlow(readCachedList())
    val tracks: StateFlow<List<MusicTrack>> = _tracks.asStateFlow()

    private val _saved = MutableStateFlow(readSaved())
    val saved: StateFlow<Set<String>> = _saved.asStateFlow()

    /** storageKey → 0f..1f for in-flight downloads. */
    private val _downloading = MutableStateFlow<Map<String, Float>>(emptyMap())
    /**
     * A key is present only while save() runs for it; the value is bytes written divided by the
     * content length, capped at 1f.
     */
    val downloading: StateFlow<Map<String, Float>> = _downloading.asStateFlow()

    /** Set when the last refresh failed on the network. */
    private val _offline = MutableStateFlow(false)
    val offline: StateFlow<Boolean> = _offline.asStateFlow()

    /**
     * Whether music is granted. Learned from the same
     * `GET /music/tracks` refresh — a 403 means not granted, never offline —
     * and cached in preferences so it is known while offline.
     */
    private val _premium = MutableStateFlow(prefs.getBoolean(KEY_PREMIUM, false))
    val premium: StateFlow<Boolean> = _premium.asStateFlow()

    /**
     * Set before the first refresh starts, so refreshOnce does not retry even if that refresh
     * fails or reports offline.
     */
    private var checked = false

    /**
     * The stored name is the lowercase hex SHA-256 of the UTF-8 storageKey: each byte becomes two
     * hex digits, a negative byte such as -1 giving "ff", so every name is 64 characters. The same
     * key always maps to the same file, and the key's own characters never reach the path.
     */
    fun fileFor(track: MusicTrack): File {
        val digest = MessageDigest.getInstance("SHA-256")
        val key = digest.digest(track.storageKey.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(filesDir, key)
    }

    /**
     * Checks only the recorded set, not whether the file still exists on disk.
     */
    fun isSaved(track: MusicTrack): Boolean = track.storageKey in _saved.value

    /** Bytes on disk across saved tracks. */
    fun savedBytes(): Long = filesDir.listFiles()?.sumOf { it.length() } ?: 0L

    /**
     * The set is stored as a JSON array string; malformed JSON yields an empty set, and duplicate
     * entries collapse.
     */
    private fun readSaved(): Set<String> =
        runCatching {
            val array = org.json.JSONArray(prefs.getString(KEY_SAVED, "[]"))
            (0 until array.length()).map { array.optString(it) }.toSet()
        }.getOrDefault(emptySet())

    /**
     * Preferences are written asynchronously with apply(), but the flow is updated at once, so
     * observers see the change before it reaches disk.
     */
    private fun writeSaved(keys: Set<String>) {
        prefs.edit().putString(KEY_SAVED, org.json.JSONArray(keys.toList()).toString()).apply()
        _saved.value = keys
    }

    /**
     * Rows without a usable storageKey are dropped. org.json's optString turns JSON null into the
     * text "null", which is why that text is treated as absent. Title falls back to name, then to
     * "Трек"; a missing durationMs becomes 0.
     */
    private fun parse(row: JSONObject): MusicTrack? {
        val storageKey = row.optString("storageKey").takeIf { it.isNotBlank() && it != "null" } ?: return null
        fun text(key: String) = row.optString(key).takeIf { it.isNotBlank() && it != "null" }
        return MusicTrack(
            id = row.optString("id"),
            storageKey = storageKey,
            title = text("title") ?: text("name") ?: "Трек",
            artist = text("artist"),
            album = text("album"),
            durationMs = row.optLong("durationMs"),
            coverKey = text("coverKey"),
            mime = text("mime"),
            name = text("name"),
        )
    }

    /**
     * A null array gives an empty list; entries that are not objects, or that parse() rejects, are
     * skipped.
     */
    private fun parseList(raw: org.json.JSONArray?): List<MusicTrack> =
        if (raw == null) emptyList()
        else (0 until raw.length()).mapNotNull { raw.optJSONObject(it)?.let { row -> parse(row) } }

    /**
     * A missing or corrupt cache file falls back to an empty list instead of failing construction.
     */
    private fun readCachedList(): List<MusicTrack> =
        runCatching { parseList(org.json.JSONArray(listFile.readText())) }.getOrElse { emptyList() }

    /** Refresh the index. Network failure keeps the cache. */
    suspend fun refresh() {
        val result = rest.get("music/tracks")
        // On network failure the cached tracks and the premium flag are left as they were; only
        // the offline flag changes.
        if (result.networkFailed) {
            _offline.value = true
            return
        }
        // 403: music is not granted. This is not a connectivity problem,
        // so the offline flag is cleared.
        if (result.status == 403) {
            _offline.value = false
            setPremium(false)
            return
        }
        // Any other non-ok status returns with the offline and premium flags unchanged.
        if (!result.ok) return
        _offline.value = false
        setPremium(true)
        // When the response has no "tracks" array, the list becomes empty and "[]" is written to
        // the cache.
        val raw = result.json?.optJSONArray("tracks")
        _tracks.value = parseList(raw)
        // The flow is updated before the disk write. A failed write is swallowed, so the next
        // launch starts from the older cache file.
        withContext(Dispatchers.IO) {
            runCatching { listFile.writeText((raw ?: org.json.JSONArray()).toString()) }
        }
    }

    /** Refreshes only on the first call. */
    suspend fun refreshOnce() {
        if (checked) return
        checked = true
        refresh()
    }

    /** Is this storage key already in the library? */
    fun hasTrack(storageKey: String): Boolean = _tracks.value.any { it.storageKey == storageKey }

    /**
     * "Add to library" on a chat-received audio attachment: record it in
     * the server index under the same storageKey without re-uploading.
     * Without a storageKey the local file is uploaded first. Returns an
     * error message, or null on success.
     */
    suspend fun addFromChat(
        storageKey: String?,
        localFile: File?,
        title: String?,
        artist: String?,
        durationMs: Long?,
        mime: String?,
        name: String?,
    ): String? = withContext(Dispatchers.IO) {
        // org.json drops the key when put() is given null, so a null title is simply left out of
        // the body.
        val body = JSONObject().put("title", title)
        artist?.let { body.put("artist", it) }
        // A zero, negative or null duration is not sent.
        if (durationMs != null && durationMs > 0) body.put("durationMs", durationMs)
        mime?.let { body.put("mime", it) }
        name?.let { body.put("name", it) }
        try {
            // With a storageKey, the server entry points at the existing blob and nothing is
            // uploaded.
            if (storageKey != null) {
                body.put("storageKey", storageKey)
            } else {
                // No storage key yet: upload the local copy as a plaintext
                // blob under a fresh key.
                val src = localFile?.takeIf { it.exists() } ?: return@withContext "Трек ещё не загружен"
                // With no name, the upload is named after the title; for example, title "Song"
                // gives "Song.mp3".
                val uploadName = name ?: "$title.mp3"
                when (
                    val upload = uploads.uploadPlaintext(
                        file = src,
                        mimeType = mime ?: "audio/mpeg",
                        formKind = "music",
                        origFileName = uploadName,
                        origMediaKind = "music",
                    )
                ) {
                    is UploadResult.Ok -> body.put("storageKey", upload.value.storageKey)
                        .put("uploadId", upload.value.uploadId)
                    is UploadResult.Rejected -> return@withContext upload.message
                    else -> return@withContext "Не удалось загрузить трек"
                }
            }
            // A successful post is followed by refresh() so tracks includes the new entry.
            // refresh() reports nothing back, so its own failures do not change the null result.
            val result = rest.post("music/tracks", body)
            if (!result.ok) return@withContext result.errorMessage
            refresh()
            null
        } catch (_: Exception) {
            "Не удалось добавить трек"
        }
    }

    /**
     * Persisted so the last known grant state is available after restart, including while offline.
     */
    private fun setPremium(value: Boolean) {
        prefs.edit().putBoolean(KEY_PREMIUM, value).apply()
        _premium.value = value
    }

    /** Add a picked file: metadata from tags, upload, register in the index. */
    suspend fun add(uri: Uri): String? =
        withContext(Dispatchers.IO) {
            val resolver = app.contentResolver
            // Falls back to "track" when the provider gives no display name or the query fails.
            val rawName = runCatching {
                resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: "track"
            val staged = File(app.cacheDir, "music_${System.nanoTime()}")
            try {
                // A null input stream returns an error message. The staged file is still removed
                // by the finally.
                resolver.openInputStream(uri)?.use { input ->
                    staged.outputStream().use { output -> input.copyTo(output) }
                } ?: return@withContext "Не удалось прочитать файл"

                val meta = JSONObject()
                // If tag reading throws, the title is taken from the file name alone; for example,
                // "song.mp3" becomes "song", and a name without a dot is used whole.
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(staged.absolutePath)
                    meta.put(
                        "title",
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                            ?.takeIf { it.isNotBlank() } ?: rawName.substringBeforeLast('.'),
                    )
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.let { meta.put("artist", it) }
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)?.let { meta.put("album", it) }
                    // The duration tag is a millisecond string; a value that is not numeric is
                    // skipped.
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let {
                        meta.put("durationMs", it)
                    }
                } catch (_: Throwable) {
                    meta.put("title", rawName.substringBeforeLast('.'))
                } finally {
                    // release() is wrapped so a failure there cannot replace the result or skip
                    // the upload.
                    runCatching { retriever.release() }
                }

                // The library tracks plaintext uploads only.
                val mime = resolver.getType(uri)
                // The content resolver's MIME type is sent when known; otherwise "audio/mpeg" is
                // used for the upload and no mime is recorded in the index.
                when (
                    val upload = uploads.uploadPlaintext(
                        file = staged,
                        mimeType = mime ?: "audio/mpeg",
                        formKind = "music",
                        origFileName = rawName,
                        origMediaKind = "music",
                    )
                ) {
                    is UploadResult.Ok -> {
                        meta.put("storageKey", upload.value.storageKey)
                        meta.put("uploadId", upload.value.uploadId)
                        meta.put("name", rawName)
                        mime?.let { meta.put("mime", it) }
                    }
                    is UploadResult.Rejected -> return@withContext upload.message
                    else -> return@withContext "Не удалось загрузить файл"
                }
                // Same ending as addFromChat: post the metadata, refresh, and return null only
                // when the post succeeded.
                val result = rest.post("music/tracks", meta)
                if (!result.ok) return@withContext result.errorMessage
                refresh()
                null
            } catch (_: Exception) {
                "Не удалось загрузить файл"
            } finally {
                staged.delete()
            }
        }

    /** Deletes the track from the index and drops its saved copy. Returns an error message, or null on success. */
    suspend fun remove(track: MusicTrack): String? {
        // The server delete comes first; if it fails, nothing local changes and its error message
        // is returned.
        val result = rest.delete("music/tracks/${track.id}")
        if (!result.ok) return result.errorMessage
        removeSaved(track)
        // The track is filtered out locally by id so observers update at once. refresh() then
        // replaces the list with the server copy, but if it fails on the network the filtered list
        // stays.
        _tracks.update { list -> list.filter { it.id != track.id } }
        refresh()
        return null
    }

    /**
     * The result of the file delete is ignored, so the key is dropped from the saved set even if
     * no file existed.
     */
    fun removeSaved(track: MusicTrack) {
        fileFor(track).delete()
        writeSaved(_saved.value - track.storageKey)
    }

    /**
     * Save for offline: download into a temp file and rename it into the
     * store on success only, so a failed download never leaves a truncated
     * "saved" track.
     */
    suspend fun save(track: MusicTrack): Boolean =
        withContext(Dispatchers.IO) {
            // Returns early on the recorded set alone, without starting a download or checking the
            // file.
            if (isSaved(track)) return@withContext true
            // When no URL can be built, false is returned before any progress entry is created.
            val url = LorroliaMediaUrl.fromStorageKey(track.storageKey) ?: return@withContext false
            val target = fileFor(track)
            // The partial file sits beside the target, so renameTo stays within the same
            // directory.
            val tmp = File(target.path + ".part")
            _downloading.update { it + (track.storageKey to 0f) }
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@withContext false
                    val body = response.body ?: return@withContext false
                    // contentLength() is -1 when unknown, and coercion makes it 1, so progress
                    // jumps to 1f. With a known 1,000,000 bytes, the first 65,536-byte read
                    // reports about 0.066.
                    val total = body.contentLength().coerceAtLeast(1L)
                    body.byteStream().use { input ->
                        tmp.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                done += read
                                _downloading.update { it + (track.storageKey to (done.toFloat() / total).coerceAtMost(1f)) }
                            }
                        }
                    }
                }
                // A failed rename returns false; the finally then deletes the .part file. After a
                // successful rename, that delete finds nothing.
                if (!tmp.renameTo(target)) return@withContext false
                writeSaved(_saved.value + track.storageKey)
                true
            } catch (_: Exception) {
                false
            } finally {
                tmp.delete()
                // The progress entry is removed on every exit, whether the save succeeded, failed
                // or threw.
                _downloading.update { it - track.storageKey }
            }
        }

    /**
     * Preference keys used inside the per-user preferences file.
     */
    private companion object {
        const val KEY_SAVED = "saved"
        const val KEY_PREMIUM = "premium"
    }
}
