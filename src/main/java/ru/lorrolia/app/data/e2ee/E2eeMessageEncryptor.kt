/*
 * Builds a versioned text-and-media JSON payload and encrypts a plaintext string separately for
 * each recipient device with NaCl box. Each device gets its own ephemeral key pair and random
 * nonce. The results are Base64-encoded and collected into a device-id-keyed map. That map is
 * written by hand into a JSON object and returned with a bundle version tag. Failures come back as
 * Result.failure wrapping an EncryptException that carries a typed EncryptFailure reason.
 */
package ru.lorrolia.app.data.e2ee

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import ru.lorrolia.app.core.crypto.E2eeEncoding
import ru.lorrolia.app.core.crypto.LorroliaNaclBox
import ru.lorrolia.app.data.e2ee.media.E2eeMediaItemJson

class E2eeMessageEncryptor(
    private val naclBox: LorroliaNaclBox,
    private val json: Json = Json { encodeDefaults = true },
    private val secureRandom: SecureRandom = SecureRandom(),
) {

    data class DeviceEnvelope(
        val ciphertext: String,
        val nonce: String,
        val ephemeralPublicKey: String,
    )

    sealed interface EncryptFailure {
        data object EmptyDevices : EncryptFailure
        data object TooManyDevices : EncryptFailure
        data object CryptoFailure : EncryptFailure
    }

    internal fun buildPlaintextPayloadJson(text: String, media: List<E2eeMediaItemJson> = emptyList()): String {
        // Each media item becomes a JsonElement first, so the payload stores the items as a JSON
        // array under m.
        val mediaJsonArray = media.map { json.encodeToJsonElement(E2eeMediaItemJson.serializer(), it) }
        val payload = E2eePayloadJson(
            v = E2EE_PAYLOAD_V,
            t = text,
            m = mediaJsonArray,
        )
        return json.encodeToString(E2eePayloadJson.serializer(), payload)
    }

    fun encryptBundleForDevices(
        plaintextUtf8: String,
        devices: List<E2eeRemoteDevice>,
    ): Result<BundleResult> {
        // An empty device list fails instead of producing an empty "{}" bundle.
        if (devices.isEmpty()) {
            return Result.failure(EncryptException(EncryptFailure.EmptyDevices))
        }
        // This check runs before any key generation. A list of exactly 32 devices is accepted, and
        // 33 is rejected.
        if (devices.size > MAX_BUNDLE_DEVICES) {
            return Result.failure(EncryptException(EncryptFailure.TooManyDevices))
        }
        val plaintext = plaintextUtf8.toByteArray(StandardCharsets.UTF_8)
        // Insertion order is kept, so the bundle JSON lists devices in input order. A repeated
        // deviceId overwrites the earlier envelope but keeps the first position.
        val out = LinkedHashMap<String, DeviceEnvelope>(devices.size)
        for (dev in devices) {
            val ephemeral = naclBox.generateKeyPair()
            // 24-байтовый nonce для NaCl box
            val nonce = ByteArray(24).also { secureRandom.nextBytes(it) }
            try {
                // A null result aborts the whole bundle and discards envelopes already built. The
                // finally block still wipes this device's secret key.
                val cipher = naclBox.encryptBox(plaintext, nonce, dev.identityPublicKey, ephemeral.secretKey)
                    ?: return Result.failure(EncryptException(EncryptFailure.CryptoFailure))
                out[dev.deviceId] = DeviceEnvelope(
                    ciphertext = E2eeEncoding.encodeStandardBase64(cipher),
                    nonce = E2eeEncoding.encodeStandardBase64(nonce),
                    ephemeralPublicKey = E2eeEncoding.encodeStandardBase64(ephemeral.publicKey),
                )
            } finally {
                // Only the ephemeral public key leaves this loop. Its secret key is zeroed after
                // each device, including on the early return.
                ephemeral.secretKey.fill(0)
            }
        }
        val bundledJson = buildBundleCiphertextJson(out)
        return Result.success(
            BundleResult(
                e2eeVersion = E2EE_BUNDLE_VERSION,
                deviceBundle = out,
                ciphertextJson = bundledJson,
            ),
        )
    }

    /**
     * Построить JSON-объект bundle.
     */
    fun buildBundleCiphertextJson(bundle: Map<String, DeviceEnvelope>): String {
        // The capacity of 160 characters per device is only a sizing hint.
        val sb = StringBuilder(bundle.size * 160)
        sb.append('{')
        var first = true
        for ((deviceId, env) in bundle) {
            // A comma is written before every entry except the first, so the output has no
            // trailing comma.
            if (!first) sb.append(',') else first = false
            sb.append('"').append(jsonEscape(deviceId)).append('"').append(':')
            sb.append("{\"ciphertext\":\"").append(jsonEscape(env.ciphertext)).append('"')
                .append(",\"nonce\":\"").append(jsonEscape(env.nonce)).append('"')
                .append(",\"ephemeralPublicKey\":\"").append(jsonEscape(env.ephemeralPublicKey)).append('"')
                .append('}')
        }
        sb.append('}')
        return sb.toString()
    }

    private fun jsonEscape(s: String): String {
        // Экранирование обратного слеша, кавычек и символов \n, \r, \t.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
    }

    // Peer devices are inserted first and own devices second. Ids are trimmed and blank ones
    // dropped, but the stored device keeps its untrimmed id. For example, peer [" a", "b"] and own
    // ["a"] give [own a, peer b].
    fun mergeAndDedupeDevices(
        peer: List<E2eeRemoteDevice>,
        own: List<E2eeRemoteDevice>,
    ): List<E2eeRemoteDevice> {
        val map = LinkedHashMap<String, E2eeRemoteDevice>()
        for (d in peer) {
            val id = d.deviceId.trim()
            if (id.isNotEmpty()) map[id] = d
        }
        for (d in own) {
            val id = d.deviceId.trim()
            if (id.isNotEmpty()) map[id] = d
        }
        return map.values.toList()
    }

    data class BundleResult(
        val e2eeVersion: String,
        val deviceBundle: Map<String, DeviceEnvelope>,
        val ciphertextJson: String,
    )

    // For these data objects, toString gives the bare name, so the message reads like
    // "EmptyDevices".
    class EncryptException(val failure: EncryptFailure) : Exception(failure.toString())

    companion object {
        const val MAX_BUNDLE_DEVICES = 32
        const val E2EE_BUNDLE_VERSION = "nacl-box-v1-bundle"
        const val E2EE_PAYLOAD_V = 1
    }
}
