/*
 * Contract for loading, or loading-or-creating, a user's key identity.
 */
package ru.lorrolia.app.data.e2ee

interface E2eeIdentityStorePort {
    suspend fun getOrCreate(userInternalId: String): E2eeIdentityLoadResult

    suspend fun get(userInternalId: String): E2eeIdentityLoadResult

    suspend fun clearRuntimeOnly()
}
