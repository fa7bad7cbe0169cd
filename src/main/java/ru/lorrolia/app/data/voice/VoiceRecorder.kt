package ru.lorrolia.app.data.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Records a voice message from the microphone with [MediaRecorder] (AAC in MP4) into a file of
 * [VoiceRecordingTempStore]. The phase goes Idle → Preparing → Recording → Finalizing → Preview;
 * elapsed time, the live level meter and the cancel hint are published beside it for the composer.
 */
class VoiceRecorder(
    private val context: Context,
    private val tempStore: VoiceRecordingTempStore,
    private val waveformBuilder: VoiceWaveformBuilder,
    private val scope: CoroutineScope,
) {
    private val _phase = MutableStateFlow<VoiceRecorderPhase>(VoiceRecorderPhase.Idle)
    val phase: StateFlow<VoiceRecorderPhase> = _phase.asStateFlow()

    private val _elapsedMs = MutableStateFlow(0L)
    val elapsedMs: StateFlow<Long> = _elapsedMs.asStateFlow()

    /** The last [VoiceRecordingConstants.LIVE_METER_BARS] input levels, each in 0..1. */
    private val _liveLevels = MutableStateFlow(silentMeter())
    val liveLevels: StateFlow<List<Float>> = _liveLevels.asStateFlow()

    private val _cancelHint = MutableStateFlow(false)
    val cancelHint: StateFlow<Boolean> = _cancelHint.asStateFlow()

    /**
     * A locked recording keeps going without the finger on the button; the lock shows in the
     * Recording phase.
     */
    var isLocked: Boolean = false
        set(value) {
            field = value
            val current = _phase.value
            if (current is VoiceRecorderPhase.Recording && current.locked != value) {
                _phase.value = current.copy(locked = value)
            }
        }

    /** Serializes start, stop and cancel, so a release during Preparing waits for it. */
    private val mutex = Mutex()
    private var mediaRecorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtMs = 0L
    private var tickJob: Job? = null

    fun setCancelHint(hint: Boolean) {
        _cancelHint.value = hint
    }

    /**
     * Starts a new recording for the account. Ignored while one is already being prepared, runs or
     * is finalized; an unsent preview is replaced.
     */
    suspend fun start(accountId: String = "") {
        mutex.withLock {
            val current = _phase.value
            if (current is VoiceRecorderPhase.Preparing ||
                current is VoiceRecorderPhase.Recording ||
                current is VoiceRecorderPhase.Finalizing
            ) {
                return@withLock
            }
            if (current is VoiceRecorderPhase.Preview) tempStore.deleteQuietly(current.file)
            resetMeters()
            isLocked = false
            _phase.value = VoiceRecorderPhase.Preparing

            val file = tempStore.createRecordingFile(accountId)
            val recorder = try {
                newMediaRecorder()
            } catch (_: Exception) {
                _phase.value = VoiceRecorderPhase.Error("Не удалось начать запись")
                return@withLock
            }
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                recorder.setAudioSamplingRate(VoiceRecordingConstants.SAMPLE_RATE)
                recorder.setAudioChannels(VoiceRecordingConstants.CHANNELS)
                recorder.setAudioEncodingBitRate(VoiceRecordingConstants.BITRATE)
                recorder.setMaxDuration(VoiceRecordingConstants.MAX_DURATION_MS.toInt())
                recorder.setOutputFile(file.absolutePath)
                recorder.prepare()
                recorder.start()
            } catch (_: Exception) {
                // A missing permission or a busy microphone ends here; nothing is kept.
                runCatching { recorder.release() }
                tempStore.deleteQuietly(file)
                _phase.value = VoiceRecorderPhase.Error("Не удалось начать запись")
                return@withLock
            }
            if (_phase.value !is VoiceRecorderPhase.Preparing) {
                // releaseAll ran while the recorder was being prepared; nothing is kept.
                runCatching { recorder.stop() }
                runCatching { recorder.release() }
                tempStore.deleteQuietly(file)
                return@withLock
            }
            mediaRecorder = recorder
            outputFile = file
            startedAtMs = SystemClock.elapsedRealtime()
            _phase.value = VoiceRecorderPhase.Recording(locked = isLocked)
            tickJob = scope.launch { tick(recorder) }
        }
    }

    /**
     * Stops the running recording and turns it into a preview. A recording shorter than
     * [VoiceRecordingConstants.MIN_DURATION_MS] is dropped.
     */
    suspend fun stopToPreview() {
        mutex.withLock {
            if (_phase.value !is VoiceRecorderPhase.Recording) return@withLock
            _phase.value = VoiceRecorderPhase.Finalizing
            tickJob?.cancel()
            tickJob = null
            val durationMs = (SystemClock.elapsedRealtime() - startedAtMs)
                .coerceIn(0L, VoiceRecordingConstants.MAX_DURATION_MS)
            _elapsedMs.value = durationMs
            _cancelHint.value = false
            val stopped = stopAndRelease()
            val file = outputFile
            outputFile = null
            if (file == null || !stopped) {
                tempStore.deleteQuietly(file)
                _phase.value = VoiceRecorderPhase.Error("Не удалось сохранить запись")
                return@withLock
            }
            if (durationMs < VoiceRecordingConstants.MIN_DURATION_MS) {
                tempStore.deleteQuietly(file)
                resetMeters()
                _phase.value = VoiceRecorderPhase.Idle
                return@withLock
            }
            val waveform = withContext(Dispatchers.Default) { waveformBuilder.buildFromFile(file) }
            _phase.value = VoiceRecorderPhase.Preview(
                file = file,
                durationMs = durationMs,
                waveform = waveform,
            )
        }
    }

    /** Cancels a recording being prepared or running and deletes its file. */
    suspend fun cancel() {
        mutex.withLock {
            val current = _phase.value
            if (current !is VoiceRecorderPhase.Preparing &&
                current !is VoiceRecorderPhase.Recording &&
                current !is VoiceRecorderPhase.Finalizing
            ) {
                return@withLock
            }
            tickJob?.cancel()
            tickJob = null
            stopAndRelease()
            tempStore.deleteQuietly(outputFile)
            outputFile = null
            resetMeters()
            isLocked = false
            _phase.value = VoiceRecorderPhase.Idle
        }
    }

    /** Deletes an unsent preview. */
    fun discardPreview() {
        val current = _phase.value as? VoiceRecorderPhase.Preview ?: return
        tempStore.deleteQuietly(current.file)
        resetMeters()
        _phase.value = VoiceRecorderPhase.Idle
    }

    /**
     * Hands the preview over to the sender. The recorder goes back to Idle and no longer owns the
     * file: the sender deletes it once the send is accepted.
     */
    fun takePreviewForSend(): VoicePreviewPayload? {
        val current = _phase.value as? VoiceRecorderPhase.Preview ?: return null
        resetMeters()
        _phase.value = VoiceRecorderPhase.Idle
        return VoicePreviewPayload(
            file = current.file,
            durationMs = current.durationMs,
            waveform = current.waveform,
            displayName = voiceUploadFileName(current.durationMs),
        )
    }

    /**
     * Called once the server accepted a sent voice message. A recording or preview started since
     * is left alone; a stale error is cleared.
     */
    fun clearPhaseAfterSendAccepted() {
        val current = _phase.value
        if (current is VoiceRecorderPhase.Idle || current is VoiceRecorderPhase.Error) {
            resetMeters()
            _phase.value = VoiceRecorderPhase.Idle
        }
    }

    /**
     * The app went to the background: the microphone is not available there, so a running
     * recording is kept as a preview and one still being prepared is dropped.
     */
    fun onAppBackgroundWhileRecording() {
        when (_phase.value) {
            is VoiceRecorderPhase.Recording -> scope.launch { stopToPreview() }
            is VoiceRecorderPhase.Preparing -> scope.launch { cancel() }
            else -> Unit
        }
    }

    /** Stops everything and deletes the recording and the preview (logout, screen teardown). */
    fun releaseAll() {
        tickJob?.cancel()
        tickJob = null
        stopAndRelease()
        tempStore.deleteQuietly(outputFile)
        outputFile = null
        (_phase.value as? VoiceRecorderPhase.Preview)?.let { tempStore.deleteQuietly(it.file) }
        resetMeters()
        isLocked = false
        _phase.value = VoiceRecorderPhase.Idle
    }

    private suspend fun tick(recorder: MediaRecorder) {
        while (true) {
            delay(TICK_MS)
            if (mediaRecorder !== recorder) return
            val elapsed = SystemClock.elapsedRealtime() - startedAtMs
            _elapsedMs.value = elapsed
            // maxAmplitude is the peak since the previous call, 0..32767.
            val amplitude = runCatching { recorder.maxAmplitude }.getOrDefault(0)
            val level = (amplitude / 32767f).coerceIn(0f, 1f)
            _liveLevels.value = (_liveLevels.value + level).takeLast(VoiceRecordingConstants.LIVE_METER_BARS)
            if (elapsed >= VoiceRecordingConstants.MAX_DURATION_MS) {
                // The limit turns the recording into a preview, as a release would.
                scope.launch { stopToPreview() }
                return
            }
        }
    }

    /** Returns false when stop failed, e.g. because no audio was captured yet. */
    private fun stopAndRelease(): Boolean {
        val recorder = mediaRecorder ?: return false
        mediaRecorder = null
        val stopped = runCatching { recorder.stop() }.isSuccess
        runCatching { recorder.release() }
        return stopped
    }

    private fun resetMeters() {
        _elapsedMs.value = 0L
        _liveLevels.value = silentMeter()
        _cancelHint.value = false
    }

    private fun newMediaRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

    private companion object {
        const val TICK_MS = 100L

        fun silentMeter(): List<Float> = List(VoiceRecordingConstants.LIVE_METER_BARS) { 0f }
    }
}
