/*
 * Loads or creates one NaCl key pair per user. The public key is kept in Base64, and the secret
 * only as wrapped ciphertext plus IV, inside a JSON preference entry. getOrCreate loads first and
 * creates a pair only when nothing is stored, while get only loads. Both hold one mutex, so
 * concurrent callers cannot each create a different pair for the same user.
 */
package ru.lorrolia.app.data.e2ee

import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.lorrolia.app.core.crypto.E2eeEncoding
import ru.lorrolia.app.core.crypto.E2eeSecretKeyWrap
import ru.lorrolia.app.core.crypto.LorroliaNaclBox

private val Context.e2eeIdentityDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "e2ee_identity")

/**
 * Хранение пары NaCl: приватный ключ сохраняется только в зашифрованном виде.
 */
class E2eeIdentityStore(
    context: Context,
    private val naclBox: LorroliaNaclBox,
    private val secretWrap: E2eeSecretKeyWrap,
    private val json: Json,
) : E2eeIdentityStorePort {
    private val dataStore: DataStore<Preferences> = context.applicationContext.e2eeIdentityDataStore
    private val mutex = Mutex()

    override suspend fun getOrCreate(userInternalId: String): E2eeIdentityLoadResult = mutex.withLock {
        val uid = userInternalId.trim()
        // A blank id is a failure here, while get returns Absent for it through loadLocked.
        if (uid.isEmpty()) return@withLock E2eeIdentityLoadResult.StorageFailure

        when (val existing = loadLocked(uid)) {
            is E2eeIdentityLoadResult.Ok -> return@withLock existing
            // A failed read never falls through to creation, so an unreadable stored identity is
            // not replaced by a new key pair.
            E2eeIdentityLoadResult.StorageFailure -> return@withLock E2eeIdentityLoadResult.StorageFailure
            E2eeIdentityLoadResult.Absent -> Unit
        }

        createLocked(uid)
    }

    override suspend fun get(userInternalId: String): E2eeIdentityLoadResult = mutex.withLock {
        loadLocked(userInternalId.trim())
    }

    override suspend fun clearRuntimeOnly() {
    }

    // The preference read and the decoding are guarded separately. Read failures, decode failures,
    // a user id mismatch and any key not 32 bytes long all give StorageFailure. Only a missing
    // entry gives Absent.
    private suspend fun loadLocked(uid: String): E2eeIdentityLoadResult {
        if (uid.isEmpty()) return E2eeIdentityLoadResult.Absent

        val prefs = try {
            dataStore.data.first()
        } catch (_: Exception) {
            return E2eeIdentityLoadResult.StorageFailure
        }

        return try {
            val raw = prefs[keyForUser(uid)] ?: return E2eeIdentityLoadResult.Absent
            val p = json.decodeFromString(E2eePersistedIdentity.serializer(), raw)

            if (p.userInternalId != uid) return E2eeIdentityLoadResult.StorageFailure

            val secret = secretWrap.unwrap(p.encryptedSecretKey, p.secretKeyIv)
            val publicBytes = E2eeEncoding.decodeStandardBase64(p.publicKeyB64) ?: return E2eeIdentityLoadResult.StorageFailure
            if (publicBytes.size != 32 || secret.size != 32) {
                return E2eeIdentityLoadResult.StorageFailure
            }

            E2eeIdentityLoadResult.Ok(
                E2eeLocalIdentity(
                    userInternalId = p.userInternalId,
                    deviceId = p.deviceId,
                    deviceName = p.deviceName,
                    publicKey = publicBytes,
                    secretKey = secret,
                ),
            )
        } catch (_: Exception) {
            E2eeIdentityLoadResult.StorageFailure
        }
    }

    // Makes a pair with a random UUID device id, wraps the secret and checks that the JSON holds
    // no plain Base64 secret. It writes the entry only after that check passes. Any exception
    // becomes StorageFailure, and a failed check throws before anything is written.
    private suspend fun createLocked(uid: String): E2eeIdentityLoadResult {
        return try {
            val pair = naclBox.generateKeyPair()
            val deviceId = UUID.randomUUID().toString()
            val deviceName = defaultDeviceName()
            val wrapped = secretWrap.wrap(pair.secretKey)

            val payload = E2eePersistedIdentity(
                userInternalId = uid,
                deviceId = deviceId,
                deviceName = deviceName,
                publicKeyB64 = E2eeEncoding.encodeStandardBase64(pair.publicKey),
                encryptedSecretKey = wrapped.ciphertextBase64,
                secretKeyIv = wrapped.ivBase64,
            )

            val encoded = json.encodeToString(E2eePersistedIdentity.serializer(), payload)
            // Открытый приватный ключ не должен попасть в сохраняемые данные.
            require(!encoded.contains(E2eeEncoding.encodeStandardBase64(pair.secretKey)))

            dataStore.edit { prefs ->
                prefs[keyForUser(uid)] = encoded
            }

            // Returns the generated arrays directly instead of rereading what was stored.
            E2eeIdentityLoadResult.Ok(
                E2eeLocalIdentity(
                    userInternalId = uid,
                    deviceId = deviceId,
                    deviceName = deviceName,
                    publicKey = pair.publicKey,
                    secretKey = pair.secretKey,
                ),
            )
        } catch (_: Exception) {
            E2eeIdentityLoadResult.StorageFailure
        }
    }

    // One entry per user, for example user id 7 uses the key identity_7.
    private fun keyForUser(uid: String): Preferences.Key<String> =
        stringPreferencesKey("identity_$uid")

    // Model X1 gives "LORROLIA Android • X1"; a null or blank model gives the bare prefix.
    private fun defaultDeviceName(): String {
        val model = Build.MODEL?.trim().orEmpty()
        if (model.isNotEmpty()) return "LORROLIA Android \u2022 $model"
        return "LORROLIA Android"
    }

    // Stored form of the identity; unlike the extra rows, deviceName is required.
    @Serializable
    data class E2eePersistedIdentity(
        val userInternalId: String,
        val deviceId: String,
        val deviceName: String,
        val publicKeyB64: String,
        val encryptedSecretKey: String,
        val secretKeyIv: String,
    )
}
