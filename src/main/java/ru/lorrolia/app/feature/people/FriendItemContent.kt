/*
 * Renders one friend from a list of JSON objects as a PersonRow with no action buttons. A click
 * passes the friend's userInternalId to onOpenProfile, or an empty string if that field is absent.
 */
package ru.lorrolia.app.feature.people

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import coil3.ImageLoader
import org.json.JSONObject
import ru.lorrolia.app.core.network.str

internal class FriendItemContent(
    private val items: List<Any?>,
    private val imageLoader: ImageLoader,
    private val onOpenProfile: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        i: Int,
    ) {
        // Each element must be a JSONObject; any other element makes this cast throw.
        val f = items[i] as JSONObject
        val online = f.optBoolean(/* name = */ "online")
        // The name falls back from nickname to displayId, then to a fixed label.
        val name =
            str(f, "nickname")
                ?: str(f, "displayId")
                ?: "Пользователь"
        val avatarKey = str(f, "profileAvatarKey")
        // A missing displayId leaves only the prefix, so an offline friend without one shows "ID
        // ".
        val statusLine =
            if (online) "в сети" else "ID ${str(f, "displayId").orEmpty()}"
        PersonRow(
            name = name,
            avatarKey = avatarKey,
            subtitle = statusLine,
            online = online,
            imageLoader = imageLoader,
            onClick = { onOpenProfile(f.optString(/* name = */ "userInternalId")) },
            actions = {},
        )
    }
}
