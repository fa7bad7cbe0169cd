/*
 * Result of an identity load: the identity, no stored entry, or a storage failure.
 */
package ru.lorrolia.app.data.e2ee

sealed interface E2eeIdentityLoadResult {
    data class Ok(val identity: E2eeLocalIdentity) : E2eeIdentityLoadResult

    data object Absent : E2eeIdentityLoadResult

    data object StorageFailure : E2eeIdentityLoadResult
}
