/*
 * Uploads a file or byte array to the server unencrypted as one multipart POST and turns the HTTP
 * outcome into an UploadResult. uploadPlaintext builds a streaming ProgressRequestBody and the
 * form fields on the IO dispatcher. It then passes them to execute, which makes a blocking OkHttp
 * call on uploadClient and sorts the reply by status code and JSON content. When the first
 * endpoint gives a 404 rejection, the same multipart body is sent once more to a second path. This
 * works because the body reopens its stream on every write.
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
 * Без server-side E2EE: один multipart POST с открытым потоком (файл с диска или байты).
 * Тяжёлый HTTP выполняем на [Dispatchers.IO] — корутина UI не блокируется.
 */
class PlaintextUploadRepository(
  private val baseOkHttp: OkHttpClient,
  private val json: Json,
  private val baseUrl: String,
) {
  /**
   * Built from the shared client with newBuilder, so it keeps that client's interceptors and
   * connection pool but gets longer read and write limits for large bodies. A callTimeout of 0
   * removes the overall per-call deadline, so only the connect limit and the per-read and
   * per-write idle limits apply.
   */
  private val uploadClient =
    baseOkHttp
      .newBuilder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(120, TimeUnit.SECONDS)
      .writeTimeout(120, TimeUnit.SECONDS)
      .callTimeout(0, TimeUnit.SECONDS)
      .build()

  suspend fun uploadPlaintext(
    bytes: ByteArray? = null,
    file: File? = null,
    mimeType: String,
    formKind: String,
    origFileName: String,
    origMediaKind: String,
    audioTitle: String? = null,
    audioDescription: String? = null,
    onProgress: ((Float) -> Unit)? = null,
  ): UploadResult =
    withContext(Dispatchers.IO) {
      val partName = EncryptedUploadRepository.cipherPartFilename(origFileName, origMediaKind)
      // bytes wins when both sources are given. A file is used only if it is an existing regular
      // file; otherwise the call ends with Rejected("empty") before any network work.
      val body: ProgressRequestBody =
        when {
          bytes != null -> ProgressRequestBody.fromBytes(bytes) { _, _, progress ->
            onProgress?.invoke(progress)
          }
          file != null && file.isFile -> ProgressRequestBody.fromFile(file) { _, _, progress ->
            onProgress?.invoke(progress)
          }
          else -> return@withContext UploadResult.Rejected("empty")
        }

      val multipartBuilder =
        MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addFormDataPart("file", partName, body)
          .addFormDataPart("kind", formKind)
          .addFormDataPart("origFileName", origFileName)
          .addFormDataPart("origMediaKind", origMediaKind)
      // Optional audio fields are sent only when they contain non-whitespace text, so null and
      // blank values are left out of the form rather than sent empty.
      if (!audioTitle.isNullOrBlank()) {
        multipartBuilder.addFormDataPart("audioTitle", audioTitle)
      }
      if (!audioDescription.isNullOrBlank()) {
        multipartBuilder.addFormDataPart("audioDescription", audioDescription)
      }
      val multipart = multipartBuilder.build()

      val primaryUrl = absoluteUrl("api/uploads")
      val primary = execute(primaryUrl, multipart)
      // Only a Rejected result whose message contains "404" triggers the fallback, and execute
      // produces exactly "404" for that status. The retry writes the body again from the start, so
      // onProgress restarts from zero.
      if (primary is UploadResult.Rejected && primary.message.contains("404")) {
        execute(absoluteUrl("uploads"), multipart)
      } else {
        primary
      }
    }

  private fun execute(url: String, multipart: MultipartBody): UploadResult {
    return try {
      val request =
        Request.Builder()
          .url(url)
          .post(multipart)
          .build()
      // use closes the response on every path, including the early returns in the success branch,
      // which leave execute directly because use is inline.
      uploadClient.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        when {
          response.code == 401 || response.code == 403 -> UploadResult.Unauthorized
          response.code == 404 -> UploadResult.Rejected("404")
          !response.isSuccessful -> {
            val fields = parseErrorFields(text)
            val detail =
              buildString {
                append("status=")
                append(response.code)
                fields.code?.let { append(" code=").append(it) }
                fields.error?.let { append(" error=").append(it) }
                if (fields.error.isNullOrBlank() && !fields.message.isNullOrBlank()) {
                  append(" message=").append(fields.message)
                }
              }
            // Example: a 500 reply with code "X" and message "too big" but no error field gives
            // detail "status=500 code=X message=too big" and the user message "too big". An error
            // field, when present, takes priority over both.
            val userMessage =
              fields.error?.takeIf { it.isNotBlank() }
                ?: fields.message?.takeIf { it.isNotBlank() }
                ?: detail.ifBlank { "http_${response.code}" }
            UploadResult.Rejected(userMessage)
          }
          else -> {
            val dto =
              try {
                json.decodeFromString(UploadResponseDto.serializer(), text)
              } catch (_: Exception) {
                return UploadResult.InvalidResponse
              }
            val uploadId = dto.uploadId?.trim().orEmpty()
            val storageKey = dto.storageKey?.trim().orEmpty()
            // Both identifiers are required after trimming, so a reply with either one missing or
            // blank counts as InvalidResponse even on HTTP success.
            if (uploadId.isEmpty() || storageKey.isEmpty()) {
              return UploadResult.InvalidResponse
            }
            UploadResult.Ok(
              UploadSuccess(
                uploadId = uploadId,
                storageKey = storageKey,
                mimeType = dto.mimeType,
                fileName = dto.fileName,
                size = dto.size,
                kind = dto.kind,
                mediaKind = dto.mediaKind,
              ),
            )
          }
        }
      }
    } catch (_: Exception) {
      // Any exception from building the request, connecting or reading the body ends up here, so
      // callers get NetworkError instead of a thrown error.
      UploadResult.NetworkError
    }
  }

  private data class ParsedUploadError(
    val error: String?,
    val code: String?,
    val message: String?,
  )

  /**
   * Reuses UploadResponseDto for the error payload. A blank body or unparseable JSON gives all
   * nulls, and blank fields become null so callers only need null checks.
   */
  private fun parseErrorFields(raw: String): ParsedUploadError {
    if (raw.isBlank()) return ParsedUploadError(null, null, null)
    return try {
      val dto = json.decodeFromString(UploadResponseDto.serializer(), raw)
      ParsedUploadError(
        error = dto.error?.takeIf { it.isNotBlank() },
        code = dto.code?.takeIf { it.isNotBlank() },
        message = dto.message?.takeIf { it.isNotBlank() },
      )
    } catch (_: Exception) {
      ParsedUploadError(null, null, null)
    }
  }

  /**
   * Trims slashes on both sides of the join so exactly one separates them. For example, base "x/"
   * and path "/uploads" give "x/uploads".
   */
  private fun absoluteUrl(path: String): String =
    baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}
