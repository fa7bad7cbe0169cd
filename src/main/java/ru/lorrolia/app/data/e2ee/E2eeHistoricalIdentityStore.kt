/*
 * Keeps up to sixteen extra NaCl key pairs per user, each tied to a device id other than the
 * current one. Every secret key is stored only in wrapped form. All of a user's rows live as one
 * JSON bag under a single preference key, so an import reads the whole bag, appends one row and
 * rewrites it. One mutex guards every public method, which stops these read-modify-write steps
 * from interleaving. Stored imports and account deletes bump a revision counter.
 */
package ru.lorrolia.app.data.e2ee

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.lorrolia.app.core.crypto.E2eeEncoding
import ru.lorrolia.app.core.crypto.E2eeSecretKeyWrap
import ru.lorrolia.app.core.crypto.LorroliaNaclBox

/**
 * The delegate sits at top level so the process shares one DataStore per file name, as the
 * DataStore library requires.
 */
private val Context.e2eeHistoricalIdentityDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "e2ee_historical_identity")

class E2eeHistoricalIdentityStore(
	context: Context,
	private val naclBox: LorroliaNaclBox,
	private val secretWrap: E2eeSecretKeyWrap,
	private val json: Json,
) : E2eeHistoricalIdentityStorePort {
	private val dataStore = context.applicationContext.e2eeHistoricalIdentityDataStore
	private val mutex = Mutex()

	// Starts at zero and only grows, by one per stored import or account delete.
	private val _revision = MutableStateFlow(0L)
	override val revision: StateFlow<Long> = _revision.asStateFlow()

	private fun bumpRevision() {
		_revision.value = _revision.value + 1
	}

	// version and deviceName have defaults, so JSON written without them still decodes.
	@Serializable
	private data class PersistedHistoricalIdentity(
		val userInternalId: String,
		val deviceId: String,
		val deviceName: String? = null,
		val publicKeyB64: String,
		val encryptedSecretKey: String,
		val secretKeyIv: String,
		val importedAtIso: String,
		val version: Int = 1,
	)

	@Serializable
	private data class PersistedBag(
		val identities: List<PersistedHistoricalIdentity> = emptyList(),
	)

	// One entry per user, for example user id 42 maps to the key hist_42.
	private fun keyForUser(userInternalId: String): Preferences.Key<String> = stringPreferencesKey("hist_$userInternalId")

	// Rows that fail to unwrap or hold keys not 32 bytes long are dropped, so this list can be
	// shorter than listMeta's.
	override suspend fun listSecrets(userInternalId: String): List<HistoricalDecryptSecret> =
		mutex.withLock {
			val uid = userInternalId.trim()
			val rows = loadAllLocked(uid)
			rows.mapNotNull { unwrapLocked(it) }
		}

	override suspend fun listMeta(userInternalId: String): List<HistoricalDecryptIdentityMeta> =
		mutex.withLock {
			val uid = userInternalId.trim()
			loadAllLocked(uid).map { it.toMeta() }
		}

	override suspend fun importIdentity(
		userInternalId: String,
		deviceId: String,
		publicKey: ByteArray,
		secretKey: ByteArray,
		deviceName: String?,
		currentDeviceId: String,
		currentPublicKey: ByteArray,
		currentSecretKey: ByteArray,
	): HistoricalImportResult =
		mutex.withLock {
			val uid = userInternalId.trim()
			val did = deviceId.trim()
			// Blank ids, device ids longer than 64 characters after trimming, and keys not 32
			// bytes long are refused before any crypto or storage work.
			if (uid.isEmpty() || did.isEmpty()) return HistoricalImportResult.Invalid
			if (did.length > DEVICE_ID_MAX) return HistoricalImportResult.Invalid
			if (publicKey.size != 32 || secretKey.size != 32) return HistoricalImportResult.Invalid

			// Deriving the public key from the secret proves both belong to one pair; a null
			// derivation or a mismatch is Invalid.
			val expectedPub = naclBox.publicKeyFromSecretKey(secretKey) ?: return HistoricalImportResult.Invalid
			if (!expectedPub.contentEquals(publicKey)) return HistoricalImportResult.Invalid

			// The current device is never stored here. Identical keys give Idempotent, with
			// metadata built now and not persisted. Any key difference gives CurrentCollision.
			if (currentDeviceId != null && currentDeviceId.trim() == did) {
				val samePub = currentPublicKey != null && currentPublicKey.contentEquals(publicKey)
				val sameSec = currentSecretKey != null && currentSecretKey.contentEquals(secretKey)
				return if (samePub && sameSec) {
					HistoricalImportResult.Idempotent(
						HistoricalDecryptIdentityMeta(
							userInternalId = uid,
							deviceId = did,
							publicKeyB64 = E2eeEncoding.encodeStandardBase64(publicKey),
							deviceName = deviceName,
							importedAtIso = Instant.now().toString(),
						),
					)
				} else {
					HistoricalImportResult.CurrentCollision
				}
			}

			// The strict load makes unreadable data fail the import instead of being read as empty
			// and then overwritten by a one-row bag.
			val all =
				try {
					loadAllStrictLocked(uid)
				} catch (e: Exception) {
					return HistoricalImportResult.StorageFailure
				}
			// A stored device is never replaced: matching keys give Idempotent with the stored
			// metadata, anything else gives Conflict.
			val sameDevice = all.find { it.deviceId == did }
			if (sameDevice != null) {
				val samePub = E2eeEncoding.decodeStandardBase64(sameDevice.publicKeyB64)?.contentEquals(publicKey) == true
				val wrapped =
					try {
						secretWrap.unwrap(sameDevice.encryptedSecretKey, sameDevice.secretKeyIv)
					} catch (e: Exception) {
						return HistoricalImportResult.StorageFailure
					}
				val sameSecret = wrapped.contentEquals(secretKey)
				// Zeroes the unwrapped copy once the comparison is done.
				wrapped.fill(0)
				return if (samePub && sameSecret) {
					HistoricalImportResult.Idempotent(sameDevice.toMeta())
				} else {
					HistoricalImportResult.Conflict
				}
			}

			// This runs after the duplicate check. With 16 rows, a re-import of a stored device
			// still returns Idempotent, while a new device gets MaxReached. With 15 rows, a new
			// device becomes the sixteenth.
			if (all.size >= MAX_IDENTITIES) {
				return HistoricalImportResult.MaxReached
			}

			// Any exception from wrapping, encoding, the plaintext check or the write becomes
			// StorageFailure.
			return try {
				val wrappedSecret = secretWrap.wrap(secretKey)
				// Trimmed and cut to 120 characters; a blank name becomes an empty string, not
				// null.
				val clean = deviceName?.trim()?.take(120)
				val row =
					PersistedHistoricalIdentity(
						userInternalId = uid,
						deviceId = did,
						deviceName = clean,
						publicKeyB64 = E2eeEncoding.encodeStandardBase64(publicKey),
						encryptedSecretKey = wrappedSecret.ciphertextBase64,
						secretKeyIv = wrappedSecret.ivBase64,
						importedAtIso = Instant.now().toString(),
						version = 1,
					)
				val encoded = json.encodeToString(PersistedHistoricalIdentity.serializer(), row)
				// The plain secret key must never end up in the stored row
				require(!encoded.contains(E2eeEncoding.encodeStandardBase64(secretKey)))
				persistLocked(uid, all + row)
				// Bumped only after the edit returns, so the new revision never comes before the
				// written row.
				bumpRevision()
				HistoricalImportResult.Imported(row.toMeta())
			} catch (e: Exception) {
				HistoricalImportResult.StorageFailure
			}
		}

	// Bumps the revision even when nothing was stored; a blank id returns without an edit or a
	// bump.
	override suspend fun deleteAllForAccount(userInternalId: String) {
		mutex.withLock {
			val uid = userInternalId.trim()
			if (uid.isEmpty()) return
			dataStore.edit { prefs -> prefs.remove(keyForUser(uid)) }
			bumpRevision()
		}
	}

	private suspend fun loadAllLocked(userInternalId: String): List<PersistedHistoricalIdentity> {
		// Unreadable data reads as no identities.
		return try {
			loadAllStrictLocked(userInternalId)
		} catch (e: Exception) {
			emptyList()
		}
	}

	// Throws on malformed JSON; a blank id or an absent entry gives an empty list.
	private suspend fun loadAllStrictLocked(userInternalId: String): List<PersistedHistoricalIdentity> {
		if (userInternalId.isEmpty()) return emptyList()
		val encoded = dataStore.data.first()[keyForUser(userInternalId)] ?: return emptyList()
		// Rows whose userInternalId differs from the key's user are dropped.
		return json.decodeFromString(PersistedBag.serializer(), encoded).identities.filter { it.userInternalId == userInternalId }
	}

	// Overwrites the user's whole entry in one edit, so callers pass the complete list.
	private suspend fun persistLocked(
		userInternalId: String,
		rows: List<PersistedHistoricalIdentity>,
	) {
		val bag = PersistedBag(identities = rows)
		val encoded = json.encodeToString(PersistedBag.serializer(), bag)
		dataStore.edit { prefs -> prefs[keyForUser(userInternalId)] = encoded }
	}

	// Any failure or a key length other than 32 yields null, so one bad row does not fail the
	// whole list.
	private fun unwrapLocked(row: PersistedHistoricalIdentity): HistoricalDecryptSecret? {
		return try {
			val secret = secretWrap.unwrap(row.encryptedSecretKey, row.secretKeyIv)
			val pub = E2eeEncoding.decodeStandardBase64(row.publicKeyB64) ?: return null
			if (pub.size != 32 || secret.size != 32) return null
			HistoricalDecryptSecret(
				meta = row.toMeta(),
				secretKey = secret,
				publicKey = pub,
			)
		} catch (e: Exception) {
			null
		}
	}

	private fun PersistedHistoricalIdentity.toMeta(): HistoricalDecryptIdentityMeta =
		HistoricalDecryptIdentityMeta(
			userInternalId = userInternalId,
			deviceId = deviceId,
			publicKeyB64 = publicKeyB64,
			deviceName = deviceName,
			importedAtIso = importedAtIso,
			version = version,
		)

	companion object {
		const val DATASTORE_NAME = "e2ee_historical_identity"
		const val DEVICE_ID_MAX = 64
		const val MAX_IDENTITIES = 16
	}
}
