/*
 * Decrypts end-to-end encrypted message envelopes with a NaCl box, using the local device secret
 * key first and then any historical secret keys. decrypt routes each envelope to the per-device
 * bundle path or the flat legacy path. Both paths end in openEntry, which decodes base64, checks
 * lengths, opens the box and turns the UTF-8 plaintext into a versioned payload. Each failure
 * comes back as an E2eeDecryptResult variant.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.lorrolia.app.core.crypto.E2eeEncoding
import ru.lorrolia.app.core.crypto.LorroliaNaclBox

/**
 * Клиентское расшифрование E2EE-сообщений.
 * Путь 1: `deviceBundle` map deviceId → {ciphertext, nonce, ephemeralPublicKey}.
 * Путь 2 (legacy): плоские поля ciphertext/nonce/ephemeralPublicKey.
 */
class E2eeMessageDecryptor(
    private val naclBox: LorroliaNaclBox,
    private val json: Json,
) {

    fun decrypt(
        identity: E2eeLocalIdentity,
        envelope: E2eeMessageEnvelopeDto,
        historical: List<HistoricalDecryptSecret> = emptyList(),
    ): E2eeDecryptResult {
        // A null e2ee flag counts as not encrypted.
        if (envelope.e2ee != true) {
            return E2eeDecryptResult.NotE2ee
        }
        val v = envelope.e2eeVersion?.trim().orEmpty()
        // A present deviceBundle selects the bundle path even when the version names the legacy
        // format. With no bundle, a blank version goes to the legacy path and any other version
        // string is unsupported.
        val hasBundle = v == E2EE_BUNDLE_VERSION || envelope.deviceBundle != null
        if (hasBundle) {
            return decryptBundle(identity, envelope, historical)
        }
        if (v.isEmpty() || v == E2EE_LEGACY_VERSION) {
            return decryptLegacy(identity, envelope, historical)
        }
        return E2eeDecryptResult.UnsupportedVersion
    }

    private fun decryptBundle(
        identity: E2eeLocalIdentity,
        envelope: E2eeMessageEnvelopeDto,
        historical: List<HistoricalDecryptSecret>,
    ): E2eeDecryptResult {
        // When deviceBundle is null, a ciphertext holding a JSON object is read as the device-id
        // map instead.
        val bundle = envelope.deviceBundle ?: parseBundleFromCiphertext(envelope.ciphertext)
            ?: return E2eeDecryptResult.MissingEnvelope
        // The current key opens this device's entry first. On failure, each historical key is
        // tried against the entry stored under its own device id. If all of them fail, the
        // current-key error is returned rather than a later one.
        val current = bundle[identity.deviceId]
        if (current != null) {
            val first = openEntry(identity.secretKey, current)
            if (first is E2eeDecryptResult.Success) {
                return first
            }
            for (oldKey in historical) {
                val e = bundle[oldKey.meta.deviceId] ?: continue
                val result = openEntry(oldKey.secretKey, e)
                if (result is E2eeDecryptResult.Success) {
                    return result
                }
            }
            return first
        }
        // With no entry for this device, only historical device ids can match, and their
        // individual errors are replaced by NoEnvelopeForDevice.
        for (oldKey in historical) {
            val e = bundle[oldKey.meta.deviceId] ?: continue
            val result = openEntry(oldKey.secretKey, e)
            if (result is E2eeDecryptResult.Success) {
                return result
            }
        }
        return E2eeDecryptResult.NoEnvelopeForDevice
    }

    private fun decryptLegacy(
        identity: E2eeLocalIdentity,
        envelope: E2eeMessageEnvelopeDto,
        historical: List<HistoricalDecryptSecret>,
    ): E2eeDecryptResult {
        val ct = envelope.ciphertext
        val nonce = envelope.nonce
        val eph = envelope.ephemeralPublicKey
        if (ct.isNullOrBlank() || nonce.isNullOrBlank() || eph.isNullOrBlank()) {
            return E2eeDecryptResult.MissingEnvelope
        }
        // A JSON ciphertext reaching this path came with a blank or legacy version, and such a
        // bundle is rejected here rather than parsed.
        if (ct.trim().startsWith("{")) {
            return E2eeDecryptResult.MissingEnvelope
        }
        val entry = E2eeDeviceEnvelopeDto(ciphertext = envelope.ciphertext, nonce = envelope.nonce, ephemeralPublicKey = envelope.ephemeralPublicKey)
        val first = openEntry(identity.secretKey, entry)
        if (first is E2eeDecryptResult.Success) {
            return first
        }
        // The legacy format has a single entry, so every historical key is tried against the same
        // ciphertext.
        for (oldKey in historical) {
            val result = openEntry(oldKey.secretKey, entry)
            if (result is E2eeDecryptResult.Success) {
                return result
            }
        }
        return first
    }

    private fun parseBundleFromCiphertext(ciphertext: String?): Map<String, E2eeDeviceEnvelopeDto>? {
        val ct = ciphertext?.trim().orEmpty()
        // Any text that does not start with a brace, or JSON that fails to parse, yields null,
        // which the caller reports as MissingEnvelope.
        if (ct.isEmpty() || !ct.startsWith("{")) {
            return null
        }
        return try {
            json.decodeFromString(BundleMapSerializer, ct)
        } catch (_: Exception) {
            null
        }
    }

    private fun openEntry(secretKey: ByteArray, entry: E2eeDeviceEnvelopeDto): E2eeDecryptResult {
        val ct = E2eeEncoding.decodeStandardBase64(entry.ciphertext.orEmpty()) ?: return E2eeDecryptResult.InvalidBase64
        val nonce = E2eeEncoding.decodeStandardBase64(entry.nonce.orEmpty()) ?: return E2eeDecryptResult.InvalidBase64
        val eph = E2eeEncoding.decodeStandardBase64(entry.ephemeralPublicKey.orEmpty()) ?: return E2eeDecryptResult.InvalidBase64
        // A NaCl box needs a 24-byte nonce and 32-byte keys. All three base64 decodes run before
        // these checks, so a base64 error is reported ahead of a length error.
        if (nonce.size != 24) {
            return E2eeDecryptResult.InvalidNonceLength
        }
        if (eph.size != 32) {
            return E2eeDecryptResult.InvalidKeyLength
        }
        if (secretKey.size != 32) {
            return E2eeDecryptResult.InvalidKeyLength
        }
        // A null result from decryptBox is reported as an authentication failure.
        val plain = naclBox.decryptBox(ct, nonce, eph, secretKey)
            ?: return E2eeDecryptResult.AuthenticationFailed
        val text = try {
            String(plain, Charsets.UTF_8)
        } catch (_: Exception) {
            return E2eeDecryptResult.MalformedPayload
        }
        return E2eeDecryptResult.Success(parsePlainPayload(text))
    }

    /**
     * Only JSON with v equal to 1 is unpacked, with a null t becoming empty text. Any other
     * version, or a non-JSON plaintext such as "hi", comes back as version 0 with the whole string
     * as text and an empty list.
     */
    fun parsePlainPayload(plain: String): E2eePlainPayload {
        return try {
            val dto = json.decodeFromString(E2eePayloadJson.serializer(), plain)
            if (dto.v == CURRENT_PAYLOAD_VERSION) {
                E2eePlainPayload(1, dto.t ?: "", dto.m)
            } else {
                E2eePlainPayload(0, plain, emptyList())
            }
        } catch (_: Exception) {
            E2eePlainPayload(0, plain, emptyList())
        }
    }

    companion object {
        const val E2EE_LEGACY_VERSION = "nacl-box-v1"
        const val E2EE_BUNDLE_VERSION = "nacl-box-v1-bundle"
        const val CURRENT_PAYLOAD_VERSION = 1

        /**
         * Reads the bundle object as a map from device id to that device's envelope.
         */
        private val BundleMapSerializer: KSerializer<Map<String, E2eeDeviceEnvelopeDto>> = MapSerializer(
            String.serializer(),
            E2eeDeviceEnvelopeDto.serializer(),
        )
    }
}
