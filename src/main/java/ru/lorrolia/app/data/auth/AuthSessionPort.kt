/*
 * Contract to save, restore, read and clear a session made of a token and its user.
 */
package ru.lorrolia.app.data.auth

interface AuthSessionPort {
    /**
     * Not suspending, so it can be called outside a coroutine.
     */
    fun peekToken(): String?

    suspend fun restore(): String?

    suspend fun saveSession(token: String, user: AuthUser)

    suspend fun readCachedUser(): AuthUser?

    suspend fun clear()
}
