/*
 * Renders one incoming friend request as a PersonRow with reject and accept buttons. The
 * requester's display data comes from the nested profile object, while the profile link and both
 * actions use the request's fromId. Each button passes the shared scope, rest client, context and
 * reloadState to requestsTabAct, together with its own endpoint path.
 */
package ru.lorrolia.app.feature.people

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import coil3.ImageLoader
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str

internal class RequestItemContent(
    private val items: List<Any?>,
    private val imageLoader: ImageLoader,
    private val onOpenProfile: (String) -> Unit,
    private val scope: CoroutineScope,
    private val rest: LorroliaRest,
    private val context: Context,
    private val reloadState: MutableIntState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        i: Int,
    ) {
        val r = items[i] as JSONObject
        // A missing or non-object profile becomes an empty JSONObject, so the lookups below see
        // absent fields instead of null.
        val peer = r.optJSONObject("profile") ?: JSONObject()
        // Read once so the row click and both buttons share the same ID; it is empty if the field
        // is absent.
        val fromId = r.optString(/* name = */ "fromId")
        PersonRow(
            name = personName(peer),
            avatarKey = str(peer, "profileAvatarKey"),
            subtitle = "Хочет добавить вас",
            online = peer.optBoolean(/* name = */ "online"),
            imageLoader = imageLoader,
            onClick = { onOpenProfile(fromId) },
            actions = {
                TextButton(
                    onClick = {
                        requestsTabAct(scope, rest, context, reloadState, "friends/reject", fromId)
                    },
                ) { RejectButtonText() }
                TextButton(
                    onClick = {
                        requestsTabAct(scope, rest, context, reloadState, "friends/accept", fromId)
                    },
                ) { AcceptButtonText() }
            },
        )
    }
}
