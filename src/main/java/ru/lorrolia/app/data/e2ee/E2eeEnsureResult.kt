/*
 * A closed set of outcomes, so a when over them needs no else branch.
 */
package ru.lorrolia.app.data.e2ee

sealed interface E2eeEnsureResult {
    /**
     * The only case that carries data; the other five are stateless singletons.
     */
    data class Registered(
        val identity: E2eeLocalIdentity,
    ) : E2eeEnsureResult

    data object IdentityMismatch : E2eeEnsureResult

    data object Unauthorized : E2eeEnsureResult

    data object NetworkError : E2eeEnsureResult

    data object InvalidResponse : E2eeEnsureResult

    data object StorageFailure : E2eeEnsureResult
}
