/*
 * States of loading an E2EE attachment: progress steps, error outcomes, and two results, decrypted
 * bytes held in memory or a decrypted file with its MIME type and display name.
 */
package ru.lorrolia.app.data.e2ee.media

sealed interface E2eeMediaLoadState {
    data object Missing : E2eeMediaLoadState
    data object ReadyToLoad : E2eeMediaLoadState
    data object Downloading : E2eeMediaLoadState
    data object Decrypting : E2eeMediaLoadState
    data object Unsupported : E2eeMediaLoadState
    data object AuthError : E2eeMediaLoadState
    data object NetworkError : E2eeMediaLoadState
    data class ReadyBytes(val bytes: ByteArray, val mime: String?) : E2eeMediaLoadState {
        /**
         * Equality is by identity, so every ReadyBytes instance counts as a new state even with
         * the same array and MIME; hashCode below matches this.
         */
        override fun equals(other: Any?): Boolean = this === other

        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /** Расшифровано во вложение. */
    data class ReadyFile(
        val absolutePath: String,
        val mime: String?,
        val displayName: String?,
    ) : E2eeMediaLoadState

    /** Неверный ключ или контент E2EE-вложения. */
    data object CryptoError : E2eeMediaLoadState
}
