/*
 * Holds the descriptive data for one imported historical decryption identity; it has no key bytes.
 */
package ru.lorrolia.app.data.e2ee

data class HistoricalDecryptIdentityMeta(
    val userInternalId: String,
    /** Устройство владельца ключа (historical identity). */
    val deviceId: String,
    val publicKeyB64: String,
    val deviceName: String?,
    val importedAtIso: String,
    val version: Int = 1,
)
