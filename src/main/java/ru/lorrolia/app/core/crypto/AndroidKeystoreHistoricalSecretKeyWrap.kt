/*
 * Performs the same AES-256-GCM wrap and unwrap as AndroidKeystoreE2eeSecretKeyWrap, but against
 * its own Keystore entry and with its own error messages. Each call gets the key through
 * getOrCreateKey, and the first call generates the entry. Wrapped values come back as a Base64
 * ciphertext plus a Base64 IV, and unwrap needs both.
 */
package ru.lorrolia.app.core.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Separate Keystore AES-GCM wrap key for history-at-rest.
 * Its alias differs from [AndroidKeystoreE2eeSecretKeyWrap.KEY_ALIAS] so the two wraps
 * use independent key material.
 */
class AndroidKeystoreHistoricalSecretKeyWrap : E2eeSecretKeyWrap {
    companion object {
        const val KEY_ALIAS: String = "lorrolia_e2ee_hist_wrap_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val GCM_TAG_BITS = 128
    }

    override fun wrap(secretKey: ByteArray): E2eeSecretKeyWrap.Wrapped {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // The provider generates the IV during init, so it can only be read after init, and it is
        // returned alongside the ciphertext.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(secretKey)
        return E2eeSecretKeyWrap.Wrapped(
            ciphertextBase64 = E2eeEncoding.encodeStandardBase64(ciphertext),
            ivBase64 = E2eeEncoding.encodeStandardBase64(iv),
        )
    }

    override fun unwrap(ciphertextBase64: String, ivBase64: String): ByteArray {
        // Blank or malformed Base64 fails here with an IllegalStateException from error, before
        // the Keystore is touched.
        val ciphertext =
            E2eeEncoding.decodeStandardBase64(ciphertextBase64) ?: error("invalid_hist_wrap_ciphertext")
        val iv = E2eeEncoding.decodeStandardBase64(ivBase64) ?: error("invalid_hist_wrap_iv")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ciphertext)
    }

    private fun getOrCreateKey(): SecretKey {
        // load(null) must run before the AndroidKeyStore instance can be queried. If the entry is
        // missing, or is not a secret key, the code falls through to generating a new key.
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
