/*
 * Saves a name badge through the profile endpoint, caches it locally under the user's internal id
 * on success, shows a toast either way, then bumps reload so the screen fetches again.
 */
package ru.lorrolia.app.feature.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.feature.people.NameBadges

// Выбор значка имени.
internal suspend fun applyNameBadge(
    rest: LorroliaRest,
    badge: String,
    user: JSONObject,
    context: Context,
    reload: MutableIntState,
) {
    val body = JSONObject().put("nameBadge", badge)
    val result = rest.patch("me/profile", body)
    if (result.ok) NameBadges.remember(user.str("userInternalId").orEmpty(), badge)
    context.showToast(if (result.ok) "Значок изменён" else result.errorMessage)
    // The increment runs after success and failure alike, so the screen re-reads its data even
    // when nothing changed.
    reload.intValue++
}
