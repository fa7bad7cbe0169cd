/*
 * Wraps libsodium secretbox calls so that any failure returns null instead of throwing. open
 * checks the sizes, allocates the ciphertext length minus the 16-byte tag and returns the
 * plaintext only when authentication passes. seal allocates the plaintext length plus the tag.
 */
package ru.lorrolia.app.core.crypto

import com.goterl.lazysodium.LazySodium

/**
 * XSalsa20-Poly1305 (libsodium `crypto_secretbox_easy`).
 */
class LorroliaSecretBox(private val sodium: LazySodium) {

    fun open(ciphertext: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray? {
        // A ciphertext shorter than the tag cannot hold one, so it is rejected before the output
        // size could go negative.
        if (nonce.size != NONCE_BYTES || key.size != KEY_BYTES || ciphertext.size < MAC_BYTES) return null
        return try {
            val out = ByteArray(ciphertext.size - MAC_BYTES)
            if (sodium.cryptoSecretBoxOpenEasy(out, ciphertext, ciphertext.size.toLong(), nonce, key)) out else null
        } catch (_: Exception) {
            null
        }
    }

    fun seal(plaintext: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray? {
        if (nonce.size != NONCE_BYTES || key.size != KEY_BYTES) return null
        return try {
            val out = ByteArray(plaintext.size + MAC_BYTES)
            if (sodium.cryptoSecretBoxEasy(out, plaintext, plaintext.size.toLong(), nonce, key)) out else null
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        const val KEY_BYTES = 32
        const val MAC_BYTES = 16
        const val NONCE_BYTES = 24
    }
}
