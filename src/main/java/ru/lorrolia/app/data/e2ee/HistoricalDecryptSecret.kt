/*
 * Pairs identity metadata with its raw secret and public key bytes.
 */
package ru.lorrolia.app.data.e2ee

data class HistoricalDecryptSecret(
    val meta: HistoricalDecryptIdentityMeta,
    val secretKey: ByteArray,
    val publicKey: ByteArray,
)
