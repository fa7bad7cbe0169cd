package ru.lorrolia.app.feature.dm

/**
 * Sealed, so a when over the source must cover both kinds.
 */
sealed interface DmImageViewerSource {
    data class Plaintext(val storageKey: String) : DmImageViewerSource {
        // Keeps the storage key out of logs.
        override fun toString(): String = "Plaintext(storageKey=***)"
    }

    data class E2ee(val mediaId: String) : DmImageViewerSource
}
