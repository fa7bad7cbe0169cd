/*
 * Runs an encrypted handover of E2EE identities from another device in three steps. First a
 * throwaway NaCl key pair is made, and its public key is sent to the server in createSession,
 * which returns a session id and a short verification code. Then getSession is polled until the
 * status says the payload is ready. Finally consumeAndImport downloads the sealed export, opens it
 * with the matching temporary secret key, checks the JSON and writes each identity into the
 * historical store. The caller carries the TempPairingKey and session id between these calls; the
 * repository keeps no state of its own.
 */
package ru.lorrolia.app.data.e2ee

import android.os.Build
import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import retrofit2.Response
import ru.lorrolia.app.core.crypto.E2eeEncoding
import ru.lorrolia.app.core.crypto.LorroliaNaclBox

/**
 * Encrypted history transfer between devices: a temporary key pair is paired through a
 * server session, and the identities exported by the other device are imported locally.
 */
class E2eeHistoryTransferRepository(
    private val api: E2eeHistoryTransferApi,
    private val identityStore: E2eeIdentityStorePort,
    private val historicalStore: E2eeHistoricalIdentityStorePort,
    private val naclBox: LorroliaNaclBox,
    private val json: Json,
    private val authTokenPresent: () -> Boolean = { false },
) {
    // TAG labels every safeLog line; CREATE_PATH exposes the session-creation route as a public
    // constant.
    companion object {
        private const val TAG = "AcmeHistTransfer"
        const val CREATE_PATH = "/me/e2ee/history-transfer/sessions"
    }

    // Because the fields are ByteArrays, the generated equals and hashCode compare array
    // references, not key bytes.
    data class TempPairingKey(
        val publicKey: ByteArray,
        val secretKey: ByteArray,
    ) {
        /**
         * Overwrites both arrays in place. A zeroized key keeps its 32-byte length, so it still
         * passes the size check in consumeAndImport, but it no longer matches the public key sent
         * to the server.
         */
        fun zeroize() {
            publicKey.fill(0)
            secretKey.fill(0)
        }
    }

    // The public half goes to createSession. The secret half must be kept until consumeAndImport,
    // because only it can open the box sealed to that public key.
    fun generateTempPairingKey(): TempPairingKey {
        val pair = naclBox.generateKeyPair()
        return TempPairingKey(pair.publicKey, pair.secretKey)
    }

    // Uses the same derivation that createSession applies internally, so the same session id and
    // public key give the same display string and digits.
    @Throws(NoSuchAlgorithmException::class)
    fun deriveSas(sessionId: String, tempPublicKey: ByteArray): HistoryTransferSas.Result =
        HistoryTransferSas.deriveV1(sessionId, tempPublicKey)

    suspend fun createSession(
        userInternalId: String,
        tempPublicKey: ByteArray,
    ): HistoryTransferCreateResult = withContext(Dispatchers.IO) {
        // The start time is taken once, and every diagnostics call reports its elapsed time from
        // it.
        val started = System.currentTimeMillis()
        val identity =
            when (val r = identityStore.get(userInternalId)) {
                is E2eeIdentityLoadResult.Ok -> r.identity
                else -> {
                    // A missing or unreadable local identity stops the call before any network
                    // traffic or diagnostics.
                    return@withContext HistoryTransferCreateResult.NoIdentity
                }
            }
        // Only a 32-byte public key is accepted. For example, a 31-byte array returns
        // InvalidResponse without a request.
        if (tempPublicKey.size != 32) {
            diagCreateResult("INVALID_RESPONSE", null, "temp_public_key_bytes", System.currentTimeMillis() - started)
            return@withContext HistoryTransferCreateResult.InvalidResponse
        }
        // A blank stored name is replaced by a label built from the device model.
        val deviceName =
            identity.deviceName.ifBlank { defaultDeviceName() }
        val encoded = E2eeEncoding.encodeStandardBase64(tempPublicKey)
        // The decode is used only to report the round-trip length to the diagnostics hook; the
        // request always sends the encoded string.
        val decoded = E2eeEncoding.decodeStandardBase64(encoded)
        diagCreateStart(
            authPresent = authTokenPresent(),
            tempPublicKeyBytes = tempPublicKey.size,
            encodedRoundTripBytes = decoded?.size,
            deviceNameLength = deviceName.length,
            currentDeviceIdPresent = identity.deviceId.isNotBlank(),
        )
        try {
            val response =
                api.createSession(
                    HistoryTransferCreateRequest(
                        transferVersion = 1,
                        androidTempPublicKey = encoded,
                        androidDeviceName = deviceName,
                        androidCurrentDeviceId = identity.deviceId,
                    ),
                )
            val elapsed = System.currentTimeMillis() - started
            // 401 is checked before errorCode, so the error body is not read for an unauthorized
            // response.
            if (response.code() == 401) {
                diagCreateResult("HTTP_ERROR", 401, "unauthorized", elapsed)
                return@withContext HistoryTransferCreateResult.Unauthorized
            }
            // errorCode is called once per failed response and its value is reused below, since
            // the error body can be read only once.
            val errCode = if (response.isSuccessful) null else errorCode(response)
            // A 409 becomes TooManySessions only with that exact backend code; any other 409 falls
            // through to a generic HttpError.
            if (response.code() == 409 &&
                errCode == "history_transfer_too_many_sessions"
            ) {
                diagCreateResult("HTTP_ERROR", 409, "history_transfer_too_many_sessions", elapsed)
                return@withContext HistoryTransferCreateResult.TooManySessions
            }
            if (!response.isSuccessful) {
                val code = errCode
                diagCreateResult("HTTP_ERROR", response.code(), code, elapsed)
                return@withContext HistoryTransferCreateResult.HttpError(
                    httpStatus = response.code(),
                    backendErrorCode = code,
                )
            }
            val body =
                response.body()
                    ?: run {
                        diagCreateResult("SERIALIZATION_ERROR", response.code(), "empty_body", elapsed)
                        return@withContext HistoryTransferCreateResult.SerializationError
                    }
            // The id is trimmed before use, so "  abc " becomes "abc", and both the SAS and the
            // result use the trimmed value.
            val sessionId = body.sessionId?.trim().orEmpty()
            if (sessionId.isEmpty()) {
                diagCreateResult("SERIALIZATION_ERROR", response.code(), "missing_session_id", elapsed)
                return@withContext HistoryTransferCreateResult.SerializationError
            }
            val sas = HistoryTransferSas.deriveV1(sessionId, tempPublicKey)
            diagCreateResult("SUCCESS", response.code(), null, elapsed)
            safeLog("history_transfer_session_created")
            // A missing or blank status is reported as "pending".
            HistoryTransferCreateResult.Ok(
                sessionId = sessionId,
                expiresAt = body.expiresAt,
                status = body.status?.trim().orEmpty().ifEmpty { "pending" },
                sasDisplay = sas.display,
                sasDigits = sas.digits,
                androidTempPublicKeyB64 = encoded,
                deviceName = deviceName,
            )
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it has to be caught before
            // the IOException branch to be reported as Timeout.
            diagCreateResult("TIMEOUT", null, e.javaClass.simpleName, System.currentTimeMillis() - started)
            HistoryTransferCreateResult.Timeout
        } catch (e: TimeoutException) {
            diagCreateResult("TIMEOUT", null, e.javaClass.simpleName, System.currentTimeMillis() - started)
            HistoryTransferCreateResult.Timeout
        } catch (e: SerializationException) {
            diagCreateResult("SERIALIZATION_ERROR", null, e.javaClass.simpleName, System.currentTimeMillis() - started)
            HistoryTransferCreateResult.SerializationError
        } catch (he: HttpException) {
            val http = he.code()
            diagCreateResult("HTTP_ERROR", http, null, System.currentTimeMillis() - started)
            if (http == 401) HistoryTransferCreateResult.Unauthorized
            else HistoryTransferCreateResult.HttpError(http)
        } catch (e: IOException) {
            diagCreateResult("NETWORK_ERROR", null, e.javaClass.simpleName, System.currentTimeMillis() - started)
            HistoryTransferCreateResult.NetworkError
        } catch (e: Exception) {
            // Any other exception is also mapped to NetworkError, but it is tagged "OTHER" for
            // diagnostics.
            diagCreateResult("OTHER", null, e.javaClass.simpleName, System.currentTimeMillis() - started)
            HistoryTransferCreateResult.NetworkError
        }
    }

    // Polls one session. Transport failures become NetworkError, and each HTTP outcome maps to one
    // result.
    suspend fun getSession(sessionId: String): HistoryTransferStatusResult =
        withContext(Dispatchers.IO) {
            val id = sessionId.trim()
            // A blank id returns InvalidResponse without a request.
            if (id.isEmpty()) {
                return@withContext HistoryTransferStatusResult.InvalidResponse
            }
            try {
                val response = api.getSession(id)
                // Only these three statuses get their own results; every other non-2xx code
                // becomes InvalidResponse.
                when (response.code()) {
                    401 -> return@withContext HistoryTransferStatusResult.Unauthorized
                    404 -> return@withContext HistoryTransferStatusResult.NotFound
                    410 -> return@withContext HistoryTransferStatusResult.Expired
                }
                if (!response.isSuccessful) {
                    return@withContext HistoryTransferStatusResult.InvalidResponse
                }
                val body =
                    response.body()
                        ?: return@withContext HistoryTransferStatusResult.InvalidResponse
                // The status is trimmed and lowercased before comparing, so " Payload_Ready "
                // matches. A 200 body whose status is "expired" is treated like a 410.
                val status = body.status?.trim()?.lowercase().orEmpty()
                if (status == "expired") {
                    return@withContext HistoryTransferStatusResult.Expired
                }
                if (status == "payload_ready") {
                    safeLog("history_transfer_payload_ready")
                }
                // The whole body is returned. The caller decides, from the status, when to call
                // consumeAndImport.
                HistoryTransferStatusResult.Ok(body)
            } catch (_: IOException) {
                HistoryTransferStatusResult.NetworkError
            } catch (_: Exception) {
                HistoryTransferStatusResult.NetworkError
            }
        }

    suspend fun consumeAndImport(
        userInternalId: String,
        sessionId: String,
        tempSecretKey: ByteArray,
    ): HistoryTransferConsumeImportResult = withContext(Dispatchers.IO) {
        val accountId = userInternalId.trim()
        val id = sessionId.trim()
        // Both ids are trimmed first. The trimmed account id is later compared with the export's
        // account binding.
        if (accountId.isEmpty() || id.isEmpty()) {
            return@withContext HistoryTransferConsumeImportResult.InvalidResponse
        }
        // A secret key of the wrong length cannot open the box, so it is reported as a decryption
        // failure.
        if (tempSecretKey.size != 32) {
            return@withContext HistoryTransferConsumeImportResult.DecryptFailed
        }
        // The receiving device's current keys are loaded first, because every importIdentity call
        // needs them.
        val receiver =
            when (val r = identityStore.get(accountId)) {
                is E2eeIdentityLoadResult.Ok -> r.identity
                else -> return@withContext HistoryTransferConsumeImportResult.ImportFailed
            }
        val response =
            try {
                api.consumeSession(id)
            } catch (_: IOException) {
                return@withContext HistoryTransferConsumeImportResult.NetworkError
            } catch (_: Exception) {
                return@withContext HistoryTransferConsumeImportResult.NetworkError
            }
        // 409 separates "not ready yet" from other conflicts. 410 separates "already consumed"
        // from plain expiry, and any other 410 code counts as expiry.
        when (response.code()) {
            401 -> return@withContext HistoryTransferConsumeImportResult.Unauthorized
            409 ->
                return@withContext when (errorCode(response)) {
                    "history_transfer_not_ready" ->
                        HistoryTransferConsumeImportResult.NotReady
                    else -> HistoryTransferConsumeImportResult.InvalidResponse
                }
            410 ->
                return@withContext when (errorCode(response)) {
                    "history_transfer_already_consumed" ->
                        HistoryTransferConsumeImportResult.AlreadyConsumed
                    else -> HistoryTransferConsumeImportResult.Expired
                }
        }
        if (!response.isSuccessful) {
            return@withContext HistoryTransferConsumeImportResult.InvalidResponse
        }
        val body =
            response.body()
                ?: return@withContext HistoryTransferConsumeImportResult.InvalidResponse
        // This is logged as soon as a body arrives, before its framing or contents are checked.
        safeLog("history_transfer_consumed")
        if (!validateConsumeFraming(body)) {
            return@withContext HistoryTransferConsumeImportResult.DecryptFailed
        }
        // These non-null assertions rely on validateConsumeFraming, which has already required all
        // three fields to be non-blank and decodable.
        val ciphertext = E2eeEncoding.decodeStandardBase64(body.ciphertext!!.trim())!!
        val nonce = E2eeEncoding.decodeStandardBase64(body.nonce!!.trim())!!
        val ephemeral =
            E2eeEncoding.decodeStandardBase64(body.ephemeralPublicKey!!.trim())!!
        // A null result means authentication failed, for example a wrong temporary key or altered
        // ciphertext.
        val plain = naclBox.decryptBox(
            ciphertext = ciphertext,
            nonce = nonce,
            ephemeralPublicKey = ephemeral,
            ownSecretKey = tempSecretKey,
        )
            ?: return@withContext HistoryTransferConsumeImportResult.DecryptFailed
        val exportText =
            try {
                String(plain, Charsets.UTF_8)
            } catch (_: Exception) {
                // The plaintext is wiped on both paths once it has been turned into text.
                plain.fill(0)
                return@withContext HistoryTransferConsumeImportResult.DecryptFailed
            }
        plain.fill(0)
        val export =
            try {
                json.decodeFromString<HistoryTransferExportV1>(exportText)
            } catch (_: Exception) {
                return@withContext HistoryTransferConsumeImportResult.ExportInvalid
            }
        // Only export format version 1 is accepted.
        if (export.v != 1) {
            return@withContext HistoryTransferConsumeImportResult.ExportInvalid
        }
        // A missing binding trims to "", which never equals the non-empty account id, so it gives
        // AccountMismatch.
        if (export.accountBinding?.trim().orEmpty() != accountId) {
            return@withContext HistoryTransferConsumeImportResult.AccountMismatch
        }
        // An export must hold from 1 to 16 identities.
        if (export.identities.isEmpty() || export.identities.size > 16) {
            return@withContext HistoryTransferConsumeImportResult.ExportInvalid
        }
        var imported = 0
        for (row in export.identities) {
            val deviceId = row.deviceId?.trim().orEmpty()
            val pubB64 = row.publicKey?.trim().orEmpty()
            val secB64 = row.secretKey?.trim().orEmpty()
            // A device id must have 1 to 64 characters after trimming.
            if (deviceId.isEmpty() || deviceId.length > 64) {
                return@withContext HistoryTransferConsumeImportResult.ExportInvalid
            }
            val pub = E2eeEncoding.decodeStandardBase64(pubB64)
            val sec = E2eeEncoding.decodeStandardBase64(secB64)
            // Both keys must decode to exactly 32 bytes. Rows imported before a bad row stay in
            // the store, yet the call returns ExportInvalid.
            if (pub == null || sec == null || pub.size != 32 || sec.size != 32) {
                sec?.fill(0)
                return@withContext HistoryTransferConsumeImportResult.ExportInvalid
            }
            // Imported and Idempotent both count as success, so importing the same export again
            // still adds each row to the count.
            when (
                val importResult =
                    historicalStore.importIdentity(
                        userInternalId = accountId,
                        deviceId = deviceId,
                        publicKey = pub,
                        secretKey = sec,
                        deviceName = row.deviceName,
                        currentDeviceId = receiver.deviceId,
                        currentPublicKey = receiver.publicKey,
                        currentSecretKey = receiver.secretKey,
                    )
            ) {
                is HistoricalImportResult.Imported, is HistoricalImportResult.Idempotent -> Unit
                // Every other outcome stops the loop, and earlier rows are kept.
                HistoricalImportResult.Conflict,
                HistoricalImportResult.CurrentCollision,
                HistoricalImportResult.MaxReached,
                HistoricalImportResult.Invalid,
                HistoricalImportResult.StorageFailure -> {
                    sec.fill(0)
                    return@withContext HistoryTransferConsumeImportResult.ImportFailed
                }
            }
            // The decoded secret key is wiped after each row, whatever the import result was.
            imported++
            sec.fill(0)
        }
        // Only the number of imported rows is logged, never the key material.
        safeLog("history_transfer_import_success count=$imported")
        HistoryTransferConsumeImportResult.Success(imported)
    }

    // Checks the outer envelope before decryption: export version 1, three non-blank standard
    // Base64 fields, a non-empty ciphertext, a 24-byte nonce and a 32-byte ephemeral key. These
    // are the nonce and public-key sizes of a NaCl box.
    private fun validateConsumeFraming(body: HistoryTransferConsumeResponse): Boolean {
        if (body.exportVersion != 1) return false
        val ct = body.ciphertext?.trim().orEmpty()
        val nonce = body.nonce?.trim().orEmpty()
        val eph = body.ephemeralPublicKey?.trim().orEmpty()
        if (ct.isEmpty() || nonce.isEmpty() || eph.isEmpty()) return false
        val ctBytes = E2eeEncoding.decodeStandardBase64(ct) ?: return false
        val nonceBytes = E2eeEncoding.decodeStandardBase64(nonce) ?: return false
        val ephBytes = E2eeEncoding.decodeStandardBase64(eph) ?: return false
        if (ctBytes.isEmpty()) return false
        if (nonceBytes.size != 24) return false
        if (ephBytes.size != 32) return false
        return true
    }

    // Takes a backend error code from a failed response. An empty error body falls back to the
    // HTTP reason phrase. A JSON body gives its "code" field, or "error" when code is null. A body
    // that fails to parse gives null. For example, {"error":"history_transfer_not_ready"} returns
    // "history_transfer_not_ready".
    private fun <T> errorCode(response: Response<T>): String? {
        return try {
            // An OkHttp response body can be read only once, so this helper should run at most
            // once per response.
            val raw = response.errorBody()?.string().orEmpty()
            if (raw.isEmpty()) {
                response.message()
            } else {
                val parsed = json.decodeFromString<E2eeErrorBody>(raw)
                parsed.code ?: parsed.error
            }
        } catch (_: Exception) {
            null
        }
    }

    // Used only when the stored identity has a blank device name. A blank or missing Build.MODEL
    // leaves out the model suffix.
    private fun defaultDeviceName(): String {
        val model = Build.MODEL?.trim().orEmpty()
        return if (model.isNotEmpty()) "ACME Android · $model" else "ACME Android"
    }

    /** No-op diagnostics hook. */
    private fun diagCreateStart(
        authPresent: Boolean,
        tempPublicKeyBytes: Int,
        encodedRoundTripBytes: Int?,
        deviceNameLength: Int,
        currentDeviceIdPresent: Boolean,
    ) {
    }

    /** No-op diagnostics hook. */
    private fun diagCreateResult(
        type: String,
        httpStatus: Int?,
        backendErrorCode: String?,
        durationMs: Long,
    ) {
    }

    // Any exception from Log.d is swallowed, so a logging failure never changes the result of a
    // transfer step.
    internal fun safeLog(event: String) {
        try {
            Log.d(TAG, event)
        } catch (_: Exception) {
        }
    }
}
