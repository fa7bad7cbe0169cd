/*
 * Wraps libsodium crypto_box calls with length checks, so bad input gives null rather than an
 * exception; generateKeyPair is the exception, since it throws on unexpected sizes. Keys are 32
 * bytes, nonces are 24, and each box is the plaintext plus a 16-byte MAC. encryptBox pairs the
 * recipient public key with an ephemeral secret key. decryptBox pairs the ephemeral public key
 * with the recipient's own secret key.
 */
package ru.lorrolia.app.core.crypto

import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.utils.Key

/** NaCl crypto_box (Curve25519 + XSalsa20 + Poly1305) compatible with libsodium. */
class LorroliaNaclBox(private val sodium: LazySodium) {

    data class GeneratedKeyPair(val publicKey: ByteArray, val secretKey: ByteArray)

    fun generateKeyPair(): GeneratedKeyPair {
        val kp = sodium.cryptoBoxKeypair()
        /**
         * The bytes are copied out of the libsodium Key objects. require throws
         * IllegalArgumentException if either length is not 32.
         */
        val pk = kp.publicKey.asBytes.copyOf()
        val sk = kp.secretKey.asBytes.copyOf()
        require(pk.size == PUBLIC_KEY_BYTES)
        require(sk.size == SECRET_KEY_BYTES)
        return GeneratedKeyPair(pk, sk)
    }

    fun publicKeyFromSecretKey(secretKey: ByteArray): ByteArray? {
        if (secretKey.size != SECRET_KEY_BYTES) return null
        return try {
            val key = Key.fromBytes(secretKey)
            // The public key is the secret scalar multiplied by the Curve25519 base point, so the
            // same secret always yields the same public key.
            sodium.cryptoScalarMultBase(key).asBytes.copyOf().let { pub ->
                if (pub.size == PUBLIC_KEY_BYTES) pub else null
            }
        } catch (_: Exception) {
            null
        }
    }

    fun encryptBox(
        plaintext: ByteArray,
        nonce: ByteArray,
        recipientPublicKey: ByteArray,
        ephemeralSecretKey: ByteArray,
    ): ByteArray? {
        if (nonce.size != NONCE_BYTES) return null
        if (recipientPublicKey.size != PUBLIC_KEY_BYTES) return null
        if (ephemeralSecretKey.size != SECRET_KEY_BYTES) return null
        return try {
            // Ciphertext carries a 16-byte Poly1305 MAC in front of the encrypted message.
            val out = ByteArray(plaintext.size + 16)
            val ok =
                sodium.cryptoBoxEasy(
                    out,
                    plaintext,
                    plaintext.size.toLong(),
                    nonce,
                    recipientPublicKey,
                    ephemeralSecretKey,
                )
            if (ok) out else null
        } catch (_: Exception) {
            null
        }
    }

    fun decryptBox(
        ciphertext: ByteArray,
        nonce: ByteArray,
        ephemeralPublicKey: ByteArray,
        ownSecretKey: ByteArray,
    ): ByteArray? {
        if (nonce.size != NONCE_BYTES) return null
        if (ephemeralPublicKey.size != PUBLIC_KEY_BYTES) return null
        if (ownSecretKey.size != SECRET_KEY_BYTES) return null
        // Shorter than the 16-byte MAC cannot be a valid box.
        if (ciphertext.size < 16) return null
        return try {
            // For example, a 116-byte box gives a 100-byte plaintext, and a box of exactly 16
            // bytes opens to an empty array.
            val out = ByteArray(ciphertext.size - 16)
            val ok =
                sodium.cryptoBoxOpenEasy(
                    out,
                    ciphertext,
                    ciphertext.size.toLong(),
                    nonce,
                    ephemeralPublicKey,
                    ownSecretKey,
                )
            // cryptoBoxOpenEasy returns false when the MAC does not verify, for instance with a
            // wrong key or nonce, and that becomes null.
            if (ok) out else null
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        const val PUBLIC_KEY_BYTES: Int = 32
        const val SECRET_KEY_BYTES: Int = 32
        const val NONCE_BYTES: Int = 24
    }
}
