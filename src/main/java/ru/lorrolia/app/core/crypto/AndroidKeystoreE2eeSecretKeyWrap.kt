/*
 * Seals secret key bytes with an AES-256-GCM key held in the Android Keystore under a fixed alias,
 * and opens them again. Both wrap and unwrap call getOrCreateKey first, so the Keystore key is
 * created on first use and reused after that. wrap returns two standard Base64 strings, which
 * unwrap decodes through E2eeEncoding.
 */
package ru.lorrolia.app.core.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidKeystoreE2eeSecretKeyWrap : E2eeSecretKeyWrap {
    companion object {
        const val KEY_ALIAS = "lorrolia_e2ee_wrap_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val GCM_TAG_BITS = 128
    }

    override fun wrap(secretKey: ByteArray): E2eeSecretKeyWrap.Wrapped {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // No IV is passed at init, so the provider picks one. It must be read here and stored with
        // the ciphertext, because unwrap cannot decrypt without that same IV.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(secretKey)
        return E2eeSecretKeyWrap.Wrapped(
            ciphertextBase64 = E2eeEncoding.encodeStandardBase64(ciphertext),
            ivBase64 = E2eeEncoding.encodeStandardBase64(iv),
        )
    }

    override fun unwrap(ciphertextBase64: String, ivBase64: String): ByteArray {
        val ciphertext =
            E2eeEncoding.decodeStandardBase64(ciphertextBase64) ?: error("invalid_wrap_ciphertext")
        val iv = E2eeEncoding.decodeStandardBase64(ivBase64) ?: error("invalid_wrap_iv")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // doFinal checks the 128-bit GCM tag and throws if the ciphertext, IV or Keystore key
        // differ from those used by wrap. A key that getOrCreateKey has just created cannot open
        // data wrapped earlier.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ciphertext)
    }

    private fun getOrCreateKey(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec =
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }
}
