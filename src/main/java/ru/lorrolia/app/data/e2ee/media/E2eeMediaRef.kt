/*
 * Holds the display fields of one parsed attachment, built by toRef without any decryption key or
 * nonce.
 */
package ru.lorrolia.app.data.e2ee.media

data class E2eeMediaRef(
    val mediaId: String,
    val messageId: String,
    val index: Int,
    val storageKey: String,
    val kind: E2eeMediaKind,
    val mime: String?,
    val displayName: String?,
    val originalSize: Long?,
    val audioTitle: String?,
    val audioArtist: String?,
    val voiceDurationMs: Long?,
    val voiceWaveform: List<Float>? = null,
)
