/*
 * Holds one attachment's identifiers, key material and display metadata, which the decryptor reads
 * to pick a format and decrypt.
 */
package ru.lorrolia.app.data.e2ee.media

class E2eeMediaDescriptor(
    val mediaId: String,
    val messageId: String,
    val index: Int,
    val storageKey: String,
    val fileKey: ByteArray,
    val fileNonce: ByteArray?,
    val format: E2eeMediaFormat,
    val kind: E2eeMediaKind,
    val mime: String?,
    val name: String?,
    val originalSize: Long?,
    val audioTitle: String?,
    val audioArtist: String?,
    val voiceDurationMs: Long?,
    val voiceWaveform: List<Float>?,
) {
    /**
     * Zeroes the key and nonce arrays in place.
     */
    fun wipeSecrets() {
        fileKey.fill(0)
        fileNonce?.fill(0)
    }

    /**
     * Key, nonce and user-facing fields are left out of the string.
     */
    override fun toString(): String {
        return "E2eeMediaDescriptor(mediaId=$mediaId, kind=$kind, format=$format, sk=***)"
    }
}
