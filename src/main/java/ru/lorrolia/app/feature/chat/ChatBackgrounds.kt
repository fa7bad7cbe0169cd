package ru.lorrolia.app.feature.chat

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/**
 * User-chosen chat background, held as Compose state and persisted on-device.
 */
object ChatBackgrounds {
    val all: List<ChatBackground> get() = CHAT_BACKGROUND_TABLE

    const val SYSTEM = "system"
    private const val PREFS = "lorrolia_chat_background"

    private val currentState = mutableStateOf(SYSTEM)
    private var loaded = false

    val current: String get() = currentState.value

    fun byId(id: String?): ChatBackground? = all.firstOrNull { it.id == id }

    /** Premium-gated backgrounds are usable only while the viewer holds Premium. */
    fun mayUse(bg: ChatBackground, user: JSONObject?): Boolean {
        if (!bg.premium) return true
        val level = user?.optString("level").orEmpty()
        // Level is compared as a string, so either "premium" or "2" grants access. A null user or
        // a missing level gives "", which is denied.
        return level == "premium" || level == "2"
    }

    fun ensureLoaded(context: Context) {
        if (loaded) return
        // Set before reading so only the first call touches prefs. set() also marks loaded, so a
        // later call cannot overwrite a fresh choice.
        loaded = true
        val stored = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("id", SYSTEM) ?: SYSTEM
        // Legacy ids are tried first, then current ids. A stored id that is neither resolves to
        // SYSTEM.
        val migrated = CHAT_BACKGROUND_LEGACY[stored]?.let { byId(it)?.id } ?: byId(stored)?.id
        currentState.value = migrated ?: SYSTEM
    }

    /**
     * Adopt the account-selected background from the synced `user` JSON, honoring the
     * viewer's Premium entitlement: unknown or lapsed Premium background falls back to
     * the system default. No cloud write.
     */
    fun sync(context: Context, user: JSONObject?) {
        // A null user leaves the current selection untouched.
        if (user == null) return
        // org.json optString returns "" for an absent key, so a missing or blank field means
        // system.
        val rawId = user.optString("chatBackgroundId").trim().ifEmpty { SYSTEM }
        val id = CHAT_BACKGROUND_LEGACY[rawId] ?: rawId
        val bg = byId(id)
        set(context, if (bg != null && mayUse(bg, user)) bg.id else SYSTEM)
    }

    fun set(context: Context, id: String) {
        loaded = true
        currentState.value = id
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("id", id).apply()
    }
}
