/*
 * Encrypts each attachment on the device, uploads the ciphertext and combines the results into one
 * E2EE send payload carrying the caption, media items, upload ids and layout.
 * prepareAndBuildSendPayload starts one async job per attachment, gated by a semaphore, and each
 * job runs prepareOne. prepareOne opens the source, encrypts it with fileEncryptor, checks size
 * limits, uploads through uploadEncrypted and describes the result with buildItem. Jobs share a
 * failure slot that makes waiting jobs stop, and a mutex-guarded list of large temp files that is
 * deleted in a finally block only after the payload is built. Progress is reported per localId
 * through onProgress.
 */
package ru.lorrolia.app.data.dm

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import ru.lorrolia.app.core.crypto.E2eeEncoding
import ru.lorrolia.app.data.e2ee.E2eeMessageEncryptor
import ru.lorrolia.app.data.e2ee.media.E2eeMediaAudioJson
import ru.lorrolia.app.data.e2ee.media.E2eeMediaFileEncryptor
import ru.lorrolia.app.data.e2ee.media.E2eeMediaItemJson
import ru.lorrolia.app.data.e2ee.media.E2eeMediaVoiceJson
import ru.lorrolia.app.data.e2ee.media.E2eeUploadTempStore
import ru.lorrolia.app.data.uploads.EncryptedUploadRepository
import ru.lorrolia.app.data.uploads.UploadResult

/**
 * Orchestrates local media encryption, concurrent uploads (bounded),
 * and the combined layout/caption payload for a single E2EE send.
 */
class DmMediaSendRepository(
    private val contentResolver: ContentResolver,
    private val fileEncryptor: E2eeMediaFileEncryptor,
    private val uploadRepository: EncryptedUploadRepository,
    private val messageEncryptor: E2eeMessageEncryptor,
    private val sendRepository: DmSendRepository,
    private val uploadTempStore: E2eeUploadTempStore,
) {
    companion object {
        /**
         * Number of semaphore permits, so at most two attachments are encrypted and uploaded at
         * the same time while the rest wait.
         */
        const val UPLOAD_CONCURRENCY: Int = 2
    }

    /**
     * Per-attachment progress stages sent through ProgressEvent; Failed is also emitted for
     * attachments skipped because another one already failed.
     */
    enum class Phase {
        Preparing,
        Encrypting,
        Uploading,
        Uploaded,
        Failed,
    }

    /**
     * fraction is null when no ratio is known, otherwise a value in 0..1, for example 0f when
     * encryption starts and 1f once uploaded.
     */
    data class ProgressEvent(
        val localId: String,
        val phase: Phase,
        val fraction: Float?,
    )

    /**
     * Outcome of a whole media send; Ready is the only success, and SendPrepare wraps any
     * non-Ready result returned by DmSendRepository.
     */
    sealed interface MediaPrepareResult {
        data class Ready(
            val payloadJson: String,
            val uploadIds: List<String>,
            val caption: String,
            val mediaCount: Int,
        ) : MediaPrepareResult

        data object Empty : MediaPrepareResult

        data class Cancelled(val reason: String = "cancelled") : MediaPrepareResult

        data class SendPrepare(val result: DmSendPrepareResult) : MediaPrepareResult

        data object Oversize : MediaPrepareResult

        data object Unreadable : MediaPrepareResult

        data object EncryptFailed : MediaPrepareResult

        data object UploadFailed : MediaPrepareResult

        data object Unauthorized : MediaPrepareResult

        data object ConsistencyFailed : MediaPrepareResult
    }

    /** Where an attachment is read from: a private file or a content [Uri]. */
    sealed interface MediaSource {
        data class PrivateFile(val file: File) : MediaSource

        data class ContentUri(val uri: Uri) : MediaSource
    }

    /**
     * One attachment to send; knownSize is used for an early size check only when it is above
     * zero, and the voice fields are read only when kind is "voice".
     */
    data class AttachmentInput(
        val localId: String,
        val source: MediaSource,
        val displayName: String,
        val mime: String,
        val kind: String,
        val knownSize: Long?,
        val voiceDurationMs: Long? = null,
        val voiceWaveform: List<Float>? = null,
    ) {
        /**
         * Convenience constructor that wraps a Uri in MediaSource.ContentUri and leaves the voice
         * fields null.
         */
        @Suppress("unused")
        constructor(
            localId: String,
            uri: Uri,
            displayName: String,
            mime: String,
            kind: String,
            knownSize: Long?,
        ) : this(
            localId = localId,
            source = MediaSource.ContentUri(uri),
            displayName = displayName,
            mime = mime,
            kind = kind,
            knownSize = knownSize,
        )
    }

    /**
     * Result of one upload, reduced to the server ids or to the MediaPrepareResult that ends the
     * whole send.
     */
    private sealed interface UploadMapped {
        data class Ok(val uploadId: String, val storageKey: String) : UploadMapped
        data class Fail(val result: MediaPrepareResult) : UploadMapped
    }

    /**
     * Per-attachment result; Ok keeps its index to restore input order, rawKeys so the caller can
     * zero them after the payload is built, and temp for deletion once everything is done.
     */
    internal sealed interface OneResult {
        data class Ok(
            val index: Int,
            val uploadId: String,
            val item: E2eeMediaItemJson,
            val rawKeys: List<ByteArray>,
            val temp: File?,
        ) : OneResult

        data class Fail(val result: MediaPrepareResult) : OneResult
    }

    /**
     * Runs all attachments through prepareOne with bounded concurrency, stops on the first
     * recorded failure or on cancellation, then builds the plaintext payload from caption and
     * items and hands it to sendRepository.prepareE2eeSecurePayload. Returns Ready with upload ids
     * in attachment order, or the failure that ended the send.
     */
    suspend fun prepareAndBuildSendPayload(
        currentUserId: String,
        peerId: String,
        attachments: List<AttachmentInput>,
        captionRaw: String,
        replyToMessageId: String?,
        level: String?,
        isPremium: Boolean,
        cancelled: AtomicBoolean = AtomicBoolean(false),
        onProgress: (ProgressEvent) -> Unit = {},
    ): MediaPrepareResult {
        if (attachments.isEmpty()) return MediaPrepareResult.Empty
        // Too many attachments is reported as ConsistencyFailed, before any reading or uploading
        // happens.
        if (attachments.size > DmMediaUploadLimits.MAX_ATTACHMENTS) return MediaPrepareResult.ConsistencyFailed

        val caption = DmSendModels.normalizeCaption(captionRaw)
        // Temp files of successful large uploads, filled by parallel jobs, so every access goes
        // through tempMutex.
        val tempFiles = ArrayList<File>()
        val tempMutex = Mutex()
        // Holds a failure result once a job fails, so jobs still waiting on the semaphore skip
        // their work.
        val failedTerminal = AtomicReference<MediaPrepareResult?>(null)

        try {
            val sem = Semaphore(permits = UPLOAD_CONCURRENCY)
            val resultsList: List<OneResult> =
                coroutineScope {
                    val deferred = attachments.mapIndexed { index, att ->
                        async {
                            sem.withPermit {
                                // A cancelled send returns here without emitting Failed progress,
                                // and this result is not stored in failedTerminal.
                                if (cancelled.get()) {
                                    return@withPermit OneResult.Fail(MediaPrepareResult.Cancelled())
                                }
                                // Another attachment already failed, so this one is marked Failed
                                // and returns the stored result instead of encrypting and
                                // uploading.
                                if (failedTerminal.get() != null) {
                                    onProgress(ProgressEvent(att.localId, Phase.Failed, null))
                                    return@withPermit OneResult.Fail(
                                        failedTerminal.get() ?: MediaPrepareResult.ConsistencyFailed,
                                    )
                                }
                                val r = prepareOne(
                                    index = index,
                                    att = att,
                                    level = level,
                                    isPremium = isPremium,
                                    cancelled = cancelled,
                                    onProgress = onProgress,
                                )
                                if (r is OneResult.Ok) {
                                    val t = r.temp
                                    if (t != null) {
                                        // NonCancellable makes sure the file is registered for
                                        // deletion even while the scope is being cancelled, so the
                                        // finally block can still remove it.
                                        withContext(NonCancellable) { tempMutex.withLock { tempFiles.add(t) } }
                                    }
                                }
                                // Records this failure only if none is stored yet, which makes the
                                // remaining jobs stop before doing work.
                                if (r is OneResult.Fail && failedTerminal.get() == null) {
                                    failedTerminal.set(r.result)
                                }
                                r
                            }
                        }
                    }
                    // Awaits results in input order; if a job throws, coroutineScope cancels the
                    // others and rethrows, and the finally block still runs.
                    deferred.map { it.await() }
                }

            // Cancellation wins only when no failure was recorded; otherwise the recorded failure
            // is returned.
            if (cancelled.get() && failedTerminal.get() == null) return MediaPrepareResult.Cancelled()
            failedTerminal.get()?.let { return it }

            // Sorting by index keeps upload ids and items aligned with the attachments, for
            // example attachment 0 finishing after attachment 1 still comes first.
            val okOnly = resultsList
                .filterIsInstance<OneResult.Ok>()
                .sortedBy { it.index }

            // Any attachment without an Ok result, such as one that returned Cancelled, makes the
            // send inconsistent.
            if (okOnly.size != attachments.size) return MediaPrepareResult.ConsistencyFailed
            val uploadIds = okOnly.map { it.uploadId }
            val items = okOnly.map { it.item }
            if (uploadIds.size != items.size) return MediaPrepareResult.ConsistencyFailed

            // The payload must be built before the key arrays are zeroed; the items already hold
            // base64 copies made in buildItem, so zeroing does not change them.
            val plaintextPayload = messageEncryptor.buildPlaintextPayloadJson(caption, items)
            for (ok0 in okOnly) for (r in ok0.rawKeys) r.fill(0.toByte())
            val kinds = attachments.map { it.kind }
            // The layout is derived from kinds in attachment order, matching the order of items
            // and upload ids.
            val layoutJson =
            DmSendModels.defaultMediaLayout(kinds)

            val prepared = sendRepository.prepareE2eeSecurePayload(
                currentUserId = currentUserId,
                peerId = peerId,
                plaintextBodyJson = plaintextPayload,
                uploadIds = uploadIds,
                replyToMessageId = replyToMessageId,
                mediaLayout = layoutJson,
                null,
            )
            // Only a Ready result from the send repository becomes Ready here; every other result
            // is passed on unchanged inside SendPrepare.
            return if (prepared is DmSendPrepareResult.Ready) {
                MediaPrepareResult.Ready(
                    payloadJson = prepared.payloadJson,
                    uploadIds = uploadIds,
                    caption = caption,
                    mediaCount = items.size,
                )
            } else {
                MediaPrepareResult.SendPrepare(prepared)
            }
        } finally {
            // Runs on success, failure and exception alike, deleting the encrypted temp files that
            // successful large uploads kept until now.
            for (f in tempFiles) uploadTempStore.deleteQuietly(f)
        }
    }

    /**
     * Handles a single attachment: reports Preparing, checks the known size, opens the source,
     * encrypts, checks the real size, uploads, and builds the media item. On every failure it
     * cleans up its temp file, reports Failed and returns Fail; on cancellation after encryption
     * it deletes its temp files and rethrows.
     */
    internal suspend fun prepareOne(
        index: Int,
        att: AttachmentInput,
        level: String?,
        isPremium: Boolean,
        cancelled: AtomicBoolean,
        onProgress: (ProgressEvent) -> Unit,
    ): OneResult {
        if (cancelled.get()) return OneResult.Fail(MediaPrepareResult.Cancelled())
        onProgress(ProgressEvent(att.localId, Phase.Preparing, null))

        // The limit depends on kind, level and premium status; it is checked once before reading
        // and again after encryption.
        val effectiveLimit = DmMediaUploadLimits.effectiveLimitBytes(att.kind, level, isPremium)
        val known = att.knownSize
        // A knownSize of null or 0 skips this early check, leaving the size decision to the checks
        // after encryption.
        if (known != null && known > 0L) {
            if (!DmMediaUploadLimits.fitsEncrypted(known, effectiveLimit)) {
                onProgress(ProgressEvent(att.localId, Phase.Failed, null))
                return OneResult.Fail(MediaPrepareResult.Oversize)
            }
        }

        // An unreadable or missing private file, a null stream from the resolver, or any exception
        // while opening all end up as null and are reported as Unreadable.
        val input: InputStream? = try {
            when (val source = att.source) {
                is MediaSource.PrivateFile -> {
                    val f = source.file
                    if (!f.isFile || !f.canRead()) null else FileInputStream(f)
                }
                is MediaSource.ContentUri -> contentResolver.openInputStream(source.uri)
            }
        } catch (_: Exception) {
            null
        }
        if (input == null) {
            onProgress(ProgressEvent(att.localId, Phase.Failed, null))
            return OneResult.Fail(MediaPrepareResult.Unreadable)
        }

        onProgress(ProgressEvent(att.localId, Phase.Encrypting, 0f))
        // Temp file handed to the encryptor for large output; it is deleted on each failure path
        // and on the small-success path.
        val tempLarge = uploadTempStore.newEncryptedTemp("att")
        var encResult: E2eeMediaFileEncryptor.EncryptResult
        try {
            // use closes the stream even if encryption throws. The fraction is bytes divided by
            // totalHint, for example 512 of 2048 gives 0.25; a missing or zero total gives null.
            encResult = input.use { inp ->
                fileEncryptor.encrypt(
                input = inp,
                knownPlainSize = att.knownSize,
                maxPlaintextBytes = effectiveLimit,
                largeTempFile = tempLarge,
                onProgress = { bytes, totalHint ->
                    val f: Float? = if (totalHint != null && totalHint > 0L) {
                        (bytes.toDouble() / totalHint.toDouble()).toFloat().coerceIn(0f, 1f)
                    } else null
                    onProgress(ProgressEvent(att.localId, Phase.Encrypting, f))
                },
                )
            }
        } catch (_: Exception) {
            // Any exception from encryption is reported as Unreadable after removing the temp
            // file.
            uploadTempStore.deleteQuietly(tempLarge)
            onProgress(ProgressEvent(att.localId, Phase.Failed, null))
            return OneResult.Fail(MediaPrepareResult.Unreadable)
        }

        try {
        return when (encResult) {
            // An empty source and an I/O failure during encryption are both reported to the caller
            // as Unreadable.
            E2eeMediaFileEncryptor.EncryptResult.Empty -> {
                uploadTempStore.deleteQuietly(tempLarge)
                onProgress(ProgressEvent(att.localId, Phase.Failed, null))
                OneResult.Fail(MediaPrepareResult.Unreadable)
            }
            E2eeMediaFileEncryptor.EncryptResult.IoFailure -> {
                uploadTempStore.deleteQuietly(tempLarge)
                onProgress(ProgressEvent(att.localId, Phase.Failed, null))
                OneResult.Fail(MediaPrepareResult.Unreadable)
            }
            E2eeMediaFileEncryptor.EncryptResult.Oversize -> {
                uploadTempStore.deleteQuietly(tempLarge)
                onProgress(ProgressEvent(att.localId, Phase.Failed, null))
                OneResult.Fail(MediaPrepareResult.Oversize)
            }
            // Only a crypto failure maps to EncryptFailed.
            E2eeMediaFileEncryptor.EncryptResult.CryptoFailure -> {
                uploadTempStore.deleteQuietly(tempLarge)
                onProgress(ProgressEvent(att.localId, Phase.Failed, null))
                OneResult.Fail(MediaPrepareResult.EncryptFailed)
            }
            is E2eeMediaFileEncryptor.EncryptResult.Small -> {
                // Rechecks using the real plaintext size, since knownSize may have been missing or
                // different from what was actually read.
                if (!DmMediaUploadLimits.fitsEncrypted(encResult.plaintextSize, effectiveLimit)) {
                    encResult.wipe()
                    uploadTempStore.deleteQuietly(tempLarge)
                    onProgress(ProgressEvent(att.localId, Phase.Failed, null))
                    return OneResult.Fail(MediaPrepareResult.Oversize)
                }
                onProgress(ProgressEvent(att.localId, Phase.Uploading, 0f))
                // Small results upload the in-memory ciphertext, so no file is passed.
                val upl = uploadEncrypted(
                    att = att,
                    encryptedBytes = encResult.ciphertext,
                    encryptedFile = null,
                    onProgress = onProgress,
                )
                when (upl) {
                    is UploadMapped.Ok -> {
                        val item = buildItem(
                            att = att,
                            uploadStorageKey = upl.storageKey,
                            fileKeyBasic = encResult.fileKey,
                            basicNonce = encResult.fileNonce,
                            plaintextSize = encResult.plaintextSize,
                            olcm = false,
                        )
                        onProgress(ProgressEvent(att.localId, Phase.Uploaded, 1f))
                        // Key and nonce are returned instead of wiped, because the caller zeroes
                        // them after building the payload; the temp file is not needed for this
                        // in-memory path.
                        val keys = listOf(encResult.fileKey, encResult.fileNonce)
                        uploadTempStore.deleteQuietly(tempLarge)
                        OneResult.Ok(
                            index = index,
                            uploadId = upl.uploadId,
                            item = item,
                            rawKeys = keys,
                            temp = null,
                        )
                    }
                    is UploadMapped.Fail -> {
                        encResult.wipe()
                        uploadTempStore.deleteQuietly(tempLarge)
                        onProgress(ProgressEvent(att.localId, Phase.Failed, null))
                        OneResult.Fail(upl.result)
                    }
                }
            }
            is E2eeMediaFileEncryptor.EncryptResult.Large -> {
                // Large results compare the encrypted size directly with the limit rather than
                // using fitsEncrypted on the plaintext size.
                if (encResult.encryptedSize > effectiveLimit) {
                    encResult.wipe()
                    uploadTempStore.deleteQuietly(encResult.encryptedFile)
                    onProgress(ProgressEvent(att.localId, Phase.Failed, null))
                    return OneResult.Fail(MediaPrepareResult.Oversize)
                }
                onProgress(ProgressEvent(att.localId, Phase.Uploading, 0f))
                // Large results upload from the encrypted file instead of from memory.
                val upl = uploadEncrypted(
                    att = att,
                    encryptedBytes = null,
                    encryptedFile = encResult.encryptedFile,
                    onProgress = onProgress,
                )
                when (upl) {
                    is UploadMapped.Ok -> {
                        val item = buildItem(
                            att = att,
                            uploadStorageKey = upl.storageKey,
                            fileKeyBasic = encResult.fileKey,
                            basicNonce = null,
                            plaintextSize = encResult.plaintextSize,
                            olcm = true,
                        )
                        onProgress(ProgressEvent(att.localId, Phase.Uploaded, 1f))
                        // The encrypted file is returned as temp and is deleted by the caller's
                        // finally block; only the file key is returned, because this format stores
                        // no nonce.
                        OneResult.Ok(
                            index = index,
                            uploadId = upl.uploadId,
                            item = item,
                            rawKeys = listOf(encResult.fileKey),
                            temp = encResult.encryptedFile,
                        )
                    }
                    is UploadMapped.Fail -> {
                        encResult.wipe()
                        uploadTempStore.deleteQuietly(encResult.encryptedFile)
                        onProgress(ProgressEvent(att.localId, Phase.Failed, null))
                        OneResult.Fail(upl.result)
                    }
                }
            }
        }
        } catch (e: CancellationException) {
            // Deletes the temp files and rethrows, so a cancelled upload leaves no encrypted file
            // behind and cancellation still reaches coroutineScope.
            uploadTempStore.deleteQuietly(tempLarge)
            (encResult as? E2eeMediaFileEncryptor.EncryptResult.Large)?.let { uploadTempStore.deleteQuietly(it.encryptedFile) }
            throw e
        }
    }

    /**
     * Uploads either in-memory ciphertext or an encrypted file; the callers here always pass
     * exactly one of the two. The upload form kind is "voice" for voice notes and "document" for
     * everything else, and music also sends a title taken from the file name.
     */
    private suspend fun uploadEncrypted(
        att: AttachmentInput,
        encryptedBytes: ByteArray?,
        encryptedFile: File?,
        onProgress: (ProgressEvent) -> Unit,
    ): UploadMapped {
        val musicTitle =
            if (att.kind == "music") {
                DmAttachmentMetadata.titleFromFilename(att.displayName)
            } else {
                null
            }
        val apiType =
            if (att.kind == "voice") "voice" else "document"
        val up = uploadRepository.uploadEncrypted(
            ciphertextBytes = encryptedBytes,
            ciphertextFile = encryptedFile,
            formKind = apiType,
            origFileName = att.displayName,
            origMediaKind = att.kind,
            audioTitle = musicTitle,
            onProgress = { fraction ->
                onProgress(ProgressEvent(att.localId, Phase.Uploading, fraction))
            },
        )
        // Unauthorized is kept separate; network errors, invalid responses and rejections all
        // collapse into UploadFailed.
        return when (up) {
            is UploadResult.Ok -> UploadMapped.Ok(
                uploadId = up.value.uploadId,
                storageKey = up.value.storageKey,
            )
            UploadResult.Unauthorized -> UploadMapped.Fail(MediaPrepareResult.Unauthorized)
            UploadResult.NetworkError,
            UploadResult.InvalidResponse,
            is UploadResult.Rejected,
            -> UploadMapped.Fail(MediaPrepareResult.UploadFailed)
        }
    }

    /**
     * Builds the JSON item that lets the recipient fetch and decrypt one file. When olcm is true
     * (large files) the nonce is empty and fmt is "olcm"; otherwise basicNonce must be non-null,
     * and the Small path always provides it.
     */
    private fun buildItem(
        att: AttachmentInput,
        uploadStorageKey: String,
        fileKeyBasic: ByteArray,
        basicNonce: ByteArray?,
        plaintextSize: Long,
        olcm: Boolean,
    ): E2eeMediaItemJson {
        val audio: E2eeMediaAudioJson? =
            if (att.kind == "music") {
                E2eeMediaAudioJson(title = DmAttachmentMetadata.titleFromFilename(att.displayName))
            } else {
                null
            }
        // The waveform is cut to its first 48 samples, so 100 input samples become 48.
        val voice: E2eeMediaVoiceJson? =
            if (att.kind == "voice") {
                E2eeMediaVoiceJson(
                    durationMs = att.voiceDurationMs,
                    // Non-finite samples become 0, the rest are clamped to 0..1
                    waveform = att.voiceWaveform?.take(48)?.map { if (it.isFinite()) it.coerceIn(0f, 1f) else 0f },
                )
            } else {
                null
            }
        // Keys are base64-encoded into new strings here, so zeroing the raw arrays later does not
        // affect the item.
        val keyB64 = E2eeEncoding.encodeStandardBase64(fileKeyBasic)
        val nonceB64 =
            if (olcm) {
                ""
            } else {
                E2eeEncoding.encodeStandardBase64(basicNonce!!)
            }
        val s3Version = if (olcm) "olcm" else null
        return E2eeMediaItemJson(
            sk = uploadStorageKey,
            fk = keyB64,
            fn = nonceB64,
            fmt = s3Version,
            mime = att.mime,
            name = att.displayName,
            size = plaintextSize,
            kind = att.kind,
            audio = audio,
            voice = voice,
        )
    }
}
