package ru.lorrolia.app.data.e2ee

/**
 * Result of decrypting an E2EE message. Failures are returned as values
 * rather than thrown.
 */
sealed interface E2eeDecryptResult {

    /**
     * Only this case carries a payload.
     */
    data class Success(val payload: E2eePlainPayload) : E2eeDecryptResult

    /** No identity on the device. */
    data object NoIdentity : E2eeDecryptResult

    /** The message is not in e2ee format. */
    data object NotE2ee : E2eeDecryptResult

    data object MissingEnvelope : E2eeDecryptResult

    /** There are envelopes, but none for this device. */
    data object NoEnvelopeForDevice : E2eeDecryptResult

    /** The ciphertext is not valid base64. */
    data object InvalidBase64 : E2eeDecryptResult

    /**
     * A decoded key has the wrong byte length.
     */
    data object InvalidKeyLength : E2eeDecryptResult

    /**
     * The decoded nonce has the wrong byte length.
     */
    data object InvalidNonceLength : E2eeDecryptResult

    /** The ciphertext failed authentication. */
    data object AuthenticationFailed : E2eeDecryptResult

    /**
     * The message's format version is not one this code handles.
     */
    data object UnsupportedVersion : E2eeDecryptResult

    /** The decrypted payload could not be parsed. */
    data object MalformedPayload : E2eeDecryptResult
}
