/*
 * Sends already-encrypted content to the server as a multipart form and maps the HTTP outcome to
 * an UploadResult. uploadEncrypted picks bytes or a file as the body, wraps it for progress
 * reporting, names the part with cipherPartFilename and posts it through execute on the IO
 * dispatcher. When the first endpoint's rejection message contains "404", the same form is posted
 * once more to a second path. execute turns status codes and the JSON reply into Unauthorized,
 * Rejected, InvalidResponse, Ok or NetworkError.
 */
package ru.lorrolia.app.data.uploads

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Uploads ciphertext bytes or a ciphertext file as a multipart form marked with `e2eeEncrypted=1`.
 */
class EncryptedUploadRepository(
    private val baseOkHttp: OkHttpClient,
    private val json: Json,
    private val baseUrl: String,
) {
    /**
     * Derived from the shared client so it keeps that client's setup but gets longer timeouts for
     * large bodies; a call timeout of 0 means OkHttp puts no limit on the whole call.
     */
    private val uploadClient: OkHttpClient = baseOkHttp.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

    suspend fun uploadEncrypted(
        ciphertextBytes: ByteArray? = null,
        ciphertextFile: File? = null,
        formKind: String,
        origFileName: String,
        origMediaKind: String,
        audioTitle: String? = null,
        onProgress: ((Float) -> Unit)? = null,
    ): UploadResult = withContext(Dispatchers.IO) {
        // Bytes win when both sources are given; the progress callback receives only the third
        // value reported by ProgressRequestBody.
        val plainBody = when {
            ciphertextBytes != null -> ProgressRequestBody.fromBytes(ciphertextBytes) { _, _, p ->
                onProgress?.invoke(p)
            }
            // A missing path or a directory fails isFile and falls through to Rejected("empty"),
            // the same as passing neither source.
            ciphertextFile != null && ciphertextFile.isFile -> ProgressRequestBody.fromFile(ciphertextFile) { _, _, p ->
                onProgress?.invoke(p)
            }
            else -> return@withContext UploadResult.Rejected("empty")
        }
        // Only the part filename is sanitized; the original name still travels unchanged in the
        // origFileName field.
        val cipherPartName = cipherPartFilename(origFileName, origMediaKind)
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                cipherPartName,
                plainBody,
            )
            .addFormDataPart("kind", formKind)
            .addFormDataPart("e2eeEncrypted", "1")
            .addFormDataPart("origFileName", origFileName)
            .addFormDataPart("origMediaKind", origMediaKind)
            .apply {
                // A null or blank title leaves the audioTitle field out of the form entirely.
                if (!audioTitle.isNullOrBlank()) addFormDataPart("audioTitle", audioTitle)
            }
            .build()

        val endpoint = "api/uploads"
        val primary = absoluteUrl(endpoint)
        val first = execute(primary, multipart)
        // Retry on the alternate path when the first one answers 404.
        if (first is UploadResult.Rejected && first.message.contains("404")) {
            return@withContext execute(absoluteUrl("uploads"), multipart)
        }
        first
    }

    private fun execute(url: String, multipart: MultipartBody): UploadResult {
        return try {
            val request = Request.Builder()
                .url(url)
                .post(multipart)
                .build()
            // use closes the response on every branch, including the early return@use exits below.
            uploadClient.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                when {
                    // Both codes map to Unauthorized whatever the body says.
                    resp.code == 401 || resp.code == 403 -> UploadResult.Unauthorized
                    resp.code == 404 -> UploadResult.Rejected("404")
                    !resp.isSuccessful -> {
                        // A 500 with a non-JSON or error-less body becomes "http_500".
                        val server = parseError(raw) ?: ("http_${resp.code}")
                        UploadResult.Rejected(server)
                    }
                    else -> {
                        val parsed = try {
                            json.decodeFromString(UploadResponseDto.serializer(), raw)
                        } catch (_: Exception) {
                            return@use UploadResult.InvalidResponse
                        }
                        val id = parsed.uploadId?.trim().orEmpty()
                        val key = parsed.storageKey?.trim().orEmpty()
                        // Both identifiers must be non-blank after trimming, otherwise a 2xx reply
                        // still counts as InvalidResponse.
                        if (id.isEmpty() || key.isEmpty()) return@use UploadResult.InvalidResponse
                        UploadResult.Ok(
                            UploadSuccess(
                                uploadId = id,
                                storageKey = key,
                                mimeType = parsed.mimeType,
                                fileName = parsed.fileName,
                                size = parsed.size,
                                kind = parsed.kind,
                                mediaKind = parsed.mediaKind,
                            ),
                        )
                    }
                }
            }
        } catch (_: Exception) {
            // Any exception from building or sending the request ends here; decoding failures are
            // handled inside use first.
            UploadResult.NetworkError
        }
    }

    /**
     * Reads only the error field of the normal response shape; a blank, unparsable or error-less
     * body yields null so the caller falls back to the status code.
     */
    private fun parseError(raw: String): String? {
        if (raw.isBlank()) return null
        return try {
            val e = json.decodeFromString(UploadResponseDto.serializer(), raw).error
            if (e.isNullOrBlank()) null else e
        } catch (_: Exception) {
            null
        }
    }

    private fun absoluteUrl(path: String): String =
        baseUrl.trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())

    companion object {
        private val SERVE_BLOCKED_EXT = setOf(
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "",
        )

        /**
         * Builds a sanitized part filename from the original name; a missing or blocked
         * extension is replaced by the default extension for the media kind.
         */
        fun cipherPartFilename(origFileName: String, origMediaKind: String = "document"): String {
            // Strips both '/' and '\\' directory prefixes, so "a/b\\c.txt" becomes "c.txt".
            val base = origFileName.trim().substringAfterLast('/').substringAfterLast('\\')
            val name = base.ifBlank { "file" }
            val lastDot = name.lastIndexOf('.')
            // A name like ".bashrc" has its dot at index 0, leaving an empty stem that becomes
            // "file".
            val nameWithoutExt = if (lastDot >= 0) name.substring(0, lastDot) else name
            // The extension keeps its leading dot and is capped at 12 characters.
            val rawExt = if (lastDot >= 0) name.substring(lastDot).take(12) else ""
            // Every character other than letters, digits, '-' and '_' becomes '_', so "My Photo"
            // yields "My_Photo", capped at 80 characters.
            val stem = nameWithoutExt
                .map { c -> if (c.isLetterOrDigit() || c == '-' || c == '_') c else '_' }
                .joinToString("")
                .take(80)
                .ifBlank { "file" }
            val safeRaw = rawExt.replace("".toRegex(), "")
            // A name ending in a bare dot, such as "notes.", gets the media kind's default
            // extension.
            val ext = if (safeRaw.isEmpty() || safeRaw == ".") defaultExtForKind(origMediaKind) else safeRaw
            val normalized = if (ext.startsWith(".")) ext else ".$ext"
            // Lowercasing makes the blocked-extension check case-insensitive.
            val bare = normalized.removePrefix(".").lowercase()
            val stableExt = if (SERVE_BLOCKED_EXT.contains(bare)) defaultExtForKind(origMediaKind) else normalized
            return "$stem$stableExt"
        }

        // The kind is matched case-insensitively; "photo" gives ".jpg" and any unlisted kind gives
        // ".pdf".
        private fun defaultExtForKind(kind: String): String =
            when (kind.lowercase()) {
                "photo" -> ".jpg"
                "video" -> ""
                "music" -> ""
                "voice" -> ""
                "audio" -> ""
                else -> ".pdf"
            }
    }
}
