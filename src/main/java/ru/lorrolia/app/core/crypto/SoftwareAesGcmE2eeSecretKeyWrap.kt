/*
 * Protects a raw secret key with AES-256-GCM under an in-memory key, which by default is a fresh
 * random key for each instance, so only an instance holding the same key can unwrap. wrap lets the
 * cipher choose the IV and returns ciphertext and IV as standard Base64.
 */
package ru.lorrolia.app.core.crypto

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Программная обёртка ключа через AES-256-GCM. */
class SoftwareAesGcmE2eeSecretKeyWrap(
    private val key: SecretKey = KeyGenerator.getInstance("AES")
        .apply { init(256) }
        .generateKey(),
) : E2eeSecretKeyWrap {
    override fun wrap(secretKey: ByteArray): E2eeSecretKeyWrap.Wrapped {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key)
        val iv = c.iv
        val ct = c.doFinal(secretKey)
        return E2eeSecretKeyWrap.Wrapped(
            ciphertextBase64 = E2eeEncoding.encodeStandardBase64(ct),
            ivBase64 = E2eeEncoding.encodeStandardBase64(iv),
        )
    }

    override fun unwrap(ciphertextBase64: String, ivBase64: String): ByteArray {
        val ct = E2eeEncoding.decodeStandardBase64(ciphertextBase64) ?: error("bad ciphertext")
        val iv = E2eeEncoding.decodeStandardBase64(ivBase64) ?: error("bad iv")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length matches the GCM default used by wrap. doFinal throws when the tag
        // fails, so a wrong key or altered data raises an exception.
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return c.doFinal(ct)
    }
}
