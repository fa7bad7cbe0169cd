package ru.lorrolia.app.core.crypto

/** Wraps long-term secret key bytes with an on-device key. */
interface E2eeSecretKeyWrap {
    /**
     * Both fields are needed to unwrap, and the IV is specific to each wrap.
     */
    data class Wrapped(
        val ciphertextBase64: String,
        val ivBase64: String,
    )

    fun wrap(secretKey: ByteArray): Wrapped

    fun unwrap(
        ciphertextBase64: String,
        ivBase64: String,
    ): ByteArray
}
