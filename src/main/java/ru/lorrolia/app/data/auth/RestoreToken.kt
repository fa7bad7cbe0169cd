package ru.lorrolia.app.data.auth

/**
 * Passes on whatever the session store restores, including null.
 */
suspend fun AuthRepository.restoreToken(): String? = sessionStore.restore()
