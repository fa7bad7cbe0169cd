package ru.lorrolia.app.data.auth

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the session token and the signed-in user in private SharedPreferences, so the session
 * survives a restart of the app. The token is also held in memory, so peekToken can be read from
 * the HTTP interceptor without suspending.
 */
class AuthSessionStore(context: Context) : AuthSessionPort {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Volatile
    private var cachedToken: String? = null

    @Volatile
    private var loaded = false

    override fun peekToken(): String? = synchronized(this) {
        if (!loaded) {
            cachedToken = prefs.getString(KEY_TOKEN, null)
            loaded = true
        }
        cachedToken
    }

    override suspend fun restore(): String? = withContext(Dispatchers.IO) {
        val token = prefs.getString(KEY_TOKEN, null)
        cachedToken = token
        loaded = true
        token
    }

    override suspend fun saveSession(token: String, user: AuthUser) {
        synchronized(this) {
            cachedToken = token
            loaded = true
        }
        withContext(Dispatchers.IO) {
            prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER_ID, user.userInternalId)
                .putString(KEY_LEVEL, user.level)
                .putBoolean(KEY_PREMIUM, user.isPremium)
                .putString(KEY_DISPLAY_ID, user.displayId)
                .putString(KEY_NICKNAME, user.nickname)
                .commit()
        }
    }

    override suspend fun readCachedUser(): AuthUser? = withContext(Dispatchers.IO) {
        val id = prefs.getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }
            ?: return@withContext null
        AuthUser(
            userInternalId = id,
            level = prefs.getString(KEY_LEVEL, null),
            isPremium = prefs.getBoolean(KEY_PREMIUM, false),
            displayId = prefs.getString(KEY_DISPLAY_ID, null),
            nickname = prefs.getString(KEY_NICKNAME, null),
        )
    }

    override suspend fun clear() {
        synchronized(this) {
            cachedToken = null
            loaded = true
        }
        withContext(Dispatchers.IO) {
            prefs.edit().clear().commit()
        }
    }

    private companion object {
        const val PREFS = "lorrolia_auth_session"
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_internal_id"
        const val KEY_LEVEL = "user_level"
        const val KEY_PREMIUM = "user_is_premium"
        const val KEY_DISPLAY_ID = "user_display_id"
        const val KEY_NICKNAME = "user_nickname"
    }
}
