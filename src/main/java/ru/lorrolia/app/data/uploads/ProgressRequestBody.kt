/*
 * Streams an upload body from a newly opened InputStream into OkHttp's sink and reports write
 * progress through an optional callback. writeTo copies in 8 KiB reads, limits how often callbacks
 * fire by time and byte count, and then always makes a final completion call. fromBytes and
 * fromFile are the factories that set the length and the stream source.
 */
package ru.lorrolia.app.data.uploads

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.buffer
import okio.source

/**
 * RequestBody с колбэком прогресса записи в сокет (без дополнительного копирования файла).
 * [onProgress]: nWritten байт, contentLength, прогресс 0..1.
 */
class ProgressRequestBody(
  private val contentLength: Long,
  private val contentType: MediaType = CONTENT_TYPE,
  private val onProgress: ((nWritten: Long, contentLength: Long, progress: Float) -> Unit)?,
  private val openStream: () -> InputStream,
) : RequestBody() {
  override fun contentType(): MediaType = contentType

  override fun contentLength(): Long = contentLength

  /**
   * Each call opens a new stream, so the body can be written more than once, as on the
   * repository's fallback POST, and each pass starts again at byte 0. The stream is closed when
   * the source closes.
   */
  override fun writeTo(sink: BufferedSink) {
    openStream().source().buffer().use { source ->
      val buffer = Buffer()
      var totalWritten = 0L
      var lastReportedWritten = 0L
      // Starting at 0 makes the first read always report, because the time since the epoch is far
      // above THROTTLE_MS.
      var lastReportTimeMs = 0L
      while (true) {
        val read = source.read(buffer, SEGMENT)
        if (read < 0) break
        sink.write(buffer, read)
        totalWritten += read
        val now = System.currentTimeMillis()
        val byteDelta = totalWritten - lastReportedWritten
        val timeDelta = now - lastReportTimeMs
        // A report fires when the known length is reached, when 100 ms have passed, or when 64 KiB
        // were written since the last report. Example: 200 KiB written quickly in full 8 KiB reads
        // reports at 8, 72, 136 and 200 KiB.
        val shouldReport =
          contentLength > 0 && totalWritten >= contentLength ||
            timeDelta >= THROTTLE_MS ||
            byteDelta >= THROTTLE_BYTES
        if (shouldReport) {
          val progress =
            if (contentLength > 0) {
              (totalWritten.toDouble() / contentLength.toDouble())
                .toFloat()
                .coerceIn(0f, 1f)
            } else {
              // With an unknown length (zero or negative), progress in the middle of the upload
              // stays at 0.
              0f
            }
          onProgress?.invoke(totalWritten, contentLength, progress)
          lastReportedWritten = totalWritten
          lastReportTimeMs = now
        }
      }
      // This fires even if the last loop pass already reported, so a caller can see 1 twice. With
      // an unknown length, the bytes actually written are passed as both the count and the total.
      if (contentLength > 0) {
        onProgress?.invoke(contentLength, contentLength, 1f)
      } else {
        onProgress?.invoke(totalWritten, totalWritten, 1f)
      }
    }
  }

  companion object {
    private const val SEGMENT = 8 * 1024L
    private const val THROTTLE_MS = 100L
    private const val THROTTLE_BYTES = 64 * 1024L

    val CONTENT_TYPE: MediaType = "application/octet-stream".toMediaType()

    fun fromBytes(
      bytes: ByteArray,
      onProgress: ((Long, Long, Float) -> Unit)? = null,
    ): ProgressRequestBody =
      ProgressRequestBody(
        contentLength = bytes.size.toLong(),
        onProgress = onProgress,
        openStream = { ByteArrayInputStream(bytes) },
      )

    /**
     * The length is read from the file when the body is built, but the stream is opened only when
     * writeTo runs.
     */
    fun fromFile(
      file: File,
      onProgress: ((Long, Long, Float) -> Unit)? = null,
    ): ProgressRequestBody =
      ProgressRequestBody(
        contentLength = file.length(),
        onProgress = onProgress,
        openStream = { file.inputStream() },
      )
  }
}
