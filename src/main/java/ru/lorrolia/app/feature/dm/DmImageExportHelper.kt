/*
 * Exports an image to the shared MediaStore image collection or to a share chooser intent. The
 * image can come from in-memory bytes, a local file, or a storage key fetched with the injected
 * OkHttp client. Both public suspend entry points run on the IO dispatcher, branch on the Source
 * variant, and turn any thrown exception into Failed. Saving streams the data into a newly
 * inserted MediaStore row. Sharing first writes byte and network sources to a file in the app
 * cache, then wraps that file in a content URI. Both paths get file names from uniqueDisplayName
 * and MIME types from resolveImageMime.
 */
package ru.lorrolia.app.feature.dm

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.lorrolia.app.core.media.LorroliaMediaUrl
import ru.lorrolia.app.data.e2ee.media.E2eeMediaOpenHelper
import ru.lorrolia.app.data.e2ee.media.E2eeMediaPayloadParser

/**
 * Saves an image to the gallery or prepares a share intent for it. Nothing is logged.
 */
class DmImageExportHelper(
    context: Context,
    private val okHttp: OkHttpClient,
) {

    /**
     * Only the application context is kept, so a passed Activity is not retained. It serves the
     * content resolver, the cache directory and the content URIs.
     */
    private val appContext = context.applicationContext

    sealed interface Source {
        /** Downloaded through the authenticated client by its storage key. */
        data class AuthenticatedUrl(
            val storageKey: String,
            val mime: String? = null,
            val displayName: String? = null,
        ) : Source

        /** Image already stored in a local file. */
        data class LocalFile(
            val file: File,
            val mime: String?,
            val displayName: String?,
        ) : Source

        /** Image bytes held in memory; compared by identity. */
        data class Bytes(
            val bytes: ByteArray,
            val mime: String?,
            val displayName: String?,
        ) : Source {
            /**
             * Equality is by instance, so two Bytes wrapping equal contents still compare unequal.
             * The hashCode below keeps that contract.
             */
            override fun equals(other: Any?): Boolean = this === other

            override fun hashCode(): Int = System.identityHashCode(this)
        }
    }

    sealed interface SaveResult {
        data object Ok : SaveResult
        data object NotReady : SaveResult
        data object Failed : SaveResult
    }

    sealed interface ShareResult {
        data class Ok(val intent: Intent) : ShareResult
        data object NotReady : ShareResult
        data object Failed : ShareResult
    }

    suspend fun saveToGallery(source: Source): SaveResult = withContext(Dispatchers.IO) {
        try {
            when (source) {
                is Source.Bytes -> if (source.bytes.isEmpty()) {
                    // Empty arrays fail before any MediaStore row is inserted.
                    SaveResult.Failed
                } else {
                    val mime = resolveImageMime(source.mime, source.displayName)
                    val name = uniqueDisplayName(source.displayName, source.mime)
                    writeToMediaStore(mime, name) { out -> out.write(source.bytes) }
                }
                is Source.LocalFile -> if (!source.file.isFile) {
                    SaveResult.Failed
                } else {
                    // When no display name is given, the file's own name is used instead, so its
                    // extension can still decide the MIME type and the output name.
                    val mime = resolveImageMime(source.mime, source.displayName ?: source.file.name)
                    val name = uniqueDisplayName(source.displayName ?: source.file.name, source.mime)
                    writeToMediaStore(mime, name) { out ->
                        source.file.inputStream().use { it.copyTo(out) }
                    }
                }
                is Source.AuthenticatedUrl -> {
                    // A null stream means an unknown key, a non-success response or a missing
                    // body. In every case the save fails before a row is inserted.
                    val input = openAuthenticatedStream(source.storageKey)
                        ?: return@withContext SaveResult.Failed
                    // use closes the response stream after copying, whether the write succeeds or
                    // throws.
                    input.use { ins ->
                        val mime = resolveImageMime(source.mime, source.displayName)
                        val name = uniqueDisplayName(source.displayName, source.mime)
                        writeToMediaStore(mime, name) { out -> ins.copyTo(out) }
                    }
                }
            }
        } catch (e: Exception) {
            SaveResult.Failed
        }
    }

    suspend fun prepareShare(source: Source): ShareResult = withContext(Dispatchers.IO) {
        try {
            val (file, mime, displayName) = when (source) {
                is Source.Bytes -> if (source.bytes.isEmpty()) return@withContext ShareResult.Failed
                else {
                    val resolvedMime = resolveImageMime(source.mime, source.displayName)
                    val file = writeShareCache(source.bytes, resolvedMime, source.displayName)
                    Triple(file, resolvedMime, source.displayName)
                }
                is Source.LocalFile -> if (!source.file.isFile) return@withContext ShareResult.Failed
                else Triple(
                    source.file,
                    resolveImageMime(source.mime, source.displayName ?: source.file.name),
                    source.displayName ?: source.file.name,
                )
                is Source.AuthenticatedUrl -> {
                    // The whole body is read into memory because sharing needs a finished file to
                    // point at.
                    val bytes = downloadBytes(source.storageKey) ?: return@withContext ShareResult.Failed
                    val resolvedMime = resolveImageMime(source.mime, source.displayName)
                    val file = writeShareCache(bytes, resolvedMime, source.displayName)
                    Triple(file, resolvedMime, source.displayName)
                }
            }
            // The read-grant flag and the ClipData below let the receiving app open this URI.
            // Android applies the grant to URIs carried in clipData, and the chooser passes it on.
            // The label falls back to "image" when there is no name.
            val uri = E2eeMediaOpenHelper.contentUri(appContext, file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newUri(appContext.contentResolver, displayName ?: "image", uri)
            }
            ShareResult.Ok(Intent.createChooser(send, "Поделиться"))
        } catch (e: Exception) {
            ShareResult.Failed
        }
    }

    /**
     * Naming scheme: `{sanitized-base or LORROLIA_timestamp}_{millis mod 100000}.{ext}`.
     * Never includes sender / chat ids / hashes.
     */
    fun uniqueDisplayName(raw: String?, mime: String?): String {
        // Worked example: a sanitized name "cat.png" with mime "image/webp" gives extension
        // "webp", because the MIME type wins over the name. The base is "cat", and a clock ending
        // in 00042 gives "cat_42.webp".
        val sanitized = E2eeMediaPayloadParser.sanitizeDisplayName(raw)
        val ext = extensionForMime(mime) ?: extensionFromName(sanitized) ?: "jpg"
        // substringBeforeLast keeps a dotless name whole. A name like ".png" leaves a blank base,
        // which falls back to a timestamp built from the device's local time.
        val base = sanitized?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
            ?: "LORROLIA_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}"
        // The suffix is the clock's last five digits with no padding, so it ranges from 0 to
        // 99999.
        val suffix = System.currentTimeMillis() % 100000
        // The base is cut to 80 characters. A blank base falls back to "LORROLIA_image".
        return "${base.take(80).ifBlank { "LORROLIA_image" }}_$suffix.$ext"
    }

    fun resolveImageMime(mime: String?, name: String?): String {
        val m = mime?.trim()?.lowercase().orEmpty()
        if (m.startsWith("image/")) return m
        val ext = extensionFromName(name)?.lowercase()
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "heic", "heif" -> "image/heic"
            else -> "image/jpeg"
        }
    }

    /**
     * Inserts a row, streams the data into it through writer, and on Android Q and later then
     * clears IS_PENDING so the image becomes visible.
     */
    private fun writeToMediaStore(
        mime: String,
        displayName: String,
        writer: (OutputStream) -> Unit,
    ): SaveResult {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // On Q and later the row goes under Pictures/LORROLIA. It stays pending, and hidden
            // from other apps, until the write completes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/LORROLIA")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val resolver = appContext.contentResolver
        // A null insert fails before anything is written.
        val uri = resolver.insert(collection, values) ?: return SaveResult.Failed
        return try {
            // writer runs inside use, so the stream is closed before the pending flag is cleared.
            resolver.openOutputStream(uri)?.use(writer) ?: return SaveResult.Failed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            SaveResult.Ok
        } catch (e: Exception) {
            // A partly written row is removed after a failure. Any error from the delete itself is
            // ignored so that Failed is still returned.
            runCatching { resolver.delete(uri, null, null) }
            SaveResult.Failed
        }
    }

    /**
     * Writes the bytes to the share cache directory. It passes the resolved MIME type so the file
     * extension matches the intent type.
     */
    private fun writeShareCache(bytes: ByteArray, mime: String, displayName: String?): File {
        val dir = File(appContext.cacheDir, "e2ee_media/share").apply { mkdirs() }
        val name = uniqueDisplayName(displayName, mime)
        val out = File(dir, name)
        out.outputStream().use { it.write(bytes) }
        return out
    }

    /**
     * On success the caller receives the open body stream and must close it, which releases the
     * response. A non-success response is closed here.
     */
    private fun openAuthenticatedStream(storageKey: String): java.io.InputStream? {
        val url = LorroliaMediaUrl.fromStorageKey(storageKey) ?: return null
        val response = okHttp.newCall(Request.Builder().url(url).get().build()).execute()
        if (!response.isSuccessful) {
            response.close()
            return null
        }
        val body = response.body ?: return null
        return body.byteStream()
    }

    private fun downloadBytes(storageKey: String): ByteArray? {
        val url = LorroliaMediaUrl.fromStorageKey(storageKey) ?: return null
        val response = okHttp.newCall(Request.Builder().url(url).get().build()).execute()
        // use closes the response on every path. A non-success response yields null instead of
        // bytes.
        return response.use { if (!it.isSuccessful) null else it.body?.bytes() }
    }

    /**
     * Matching is exact after lowercasing, with no trimming. Any value not listed, such as
     * image/heif, gives null.
     */
    private fun extensionForMime(mime: String?): String? =
        when (mime?.lowercase()) {
            "image/jpeg", "image/jpg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            "image/heic" -> "heic"
            else -> null
        }

    private fun extensionFromName(name: String?): String? {
        if (name == null) return null
        val idx = name.lastIndexOf('.')
        // A name with no dot, or one ending in a dot, has no extension. Only the part after the
        // last dot is kept: "a.tar.gz" gives "gz", "x.p-n g" gives "png", and "x.--" becomes blank
        // and so null.
        if (idx < 0 || idx >= name.length - 1) return null
        return name.substring(idx + 1)
            .filter { it.isLetterOrDigit() }
            .take(8)
            .ifBlank { null }
    }
}
