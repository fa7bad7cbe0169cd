/*
 * Contract for the extra per-user key store. Callers import one device key pair at a time, checked
 * against the current identity, and list either metadata or unwrapped secrets. They can also drop
 * all entries for an account and watch a revision counter for changes.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.coroutines.flow.StateFlow

interface E2eeHistoricalIdentityStorePort {
    val revision: StateFlow<Long>

    suspend fun importIdentity(
        userInternalId: String,
        deviceId: String,
        publicKey: ByteArray,
        secretKey: ByteArray,
        deviceName: String?,
        currentDeviceId: String,
        currentPublicKey: ByteArray,
        currentSecretKey: ByteArray,
    ): HistoricalImportResult

    suspend fun listMeta(userInternalId: String): List<HistoricalDecryptIdentityMeta>

    suspend fun listSecrets(userInternalId: String): List<HistoricalDecryptSecret>

    suspend fun deleteAllForAccount(userInternalId: String)
}
