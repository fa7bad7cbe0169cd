/*
 * Lists the outcomes of importing one historical identity: only Imported and Idempotent carry the
 * stored metadata, and every other case carries no data.
 */
package ru.lorrolia.app.data.e2ee

sealed interface HistoricalImportResult {
    data class Imported(val meta: HistoricalDecryptIdentityMeta) : HistoricalImportResult
    data class Idempotent(val meta: HistoricalDecryptIdentityMeta) : HistoricalImportResult
    data object Conflict : HistoricalImportResult
    data object CurrentCollision : HistoricalImportResult
    data object MaxReached : HistoricalImportResult
    data object Invalid : HistoricalImportResult
    data object StorageFailure : HistoricalImportResult
}
