/*
 * Patches the account with a caller-built body, shows the caller's done text or the server error,
 * then increments reload in both cases so dependent data refreshes.
 */
package ru.lorrolia.app.feature.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest

// Изменение профиля и перезагрузка данных экрана.
internal suspend fun applyProfileChange(
    rest: LorroliaRest,
    body: JSONObject,
    done: String,
    context: Context,
    reload: MutableIntState,
) {
    val result = rest.patch("me", body)
    context.showToast(if (result.ok) done else result.errorMessage)
    reload.intValue++
}
