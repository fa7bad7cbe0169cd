/*
 * Renders one subscriber row of a channel's lazy list. The class holds the list and its
 * dependencies, and invoke is called for each index from a LazyItemScope. Each call reads the
 * row's JSON fields and builds a remembered profile-open action and a remembered delete action.
 * The delete action gets the coroutine scope, the REST client, the channel id, the context and the
 * shared reload counter.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.people.personName

/**
 * Строка участника канала: аватар, имя и кнопка действия над участником.
 * Строки без userId и userInternalId не показываются.
 *
 * @param channelId id канала, к которому принадлежит участник.
 * @param reload счётчик перезагрузки списка.
 */
internal class ChannelSubscriberItem(
    private val items: List<Any?>,
    private val onOpenProfile: (String) -> Unit,
    private val imageLoader: ImageLoader,
    private val scope: CoroutineScope,
    private val rest: LorroliaRest,
    private val channelId: String,
    private val context: Context,
    private val reload: MutableIntState,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Each element must be a JSONObject, because the cast on the next line throws
        // ClassCastException for any other type, including null.
        val item = items[index]
        val row = item as JSONObject
        // The fallback to userInternalId means a row like {"userInternalId":"42"} still gets "42"
        // as its id. The early return emits nothing for that index.
        val userId = str(row, "userId") ?: str(row, "userInternalId") ?: return
        // The action is keyed on the callback and the id, so it is reused across recompositions
        // and rebuilt only when either one changes.
        val openProfile = remember(onOpenProfile, userId) { OpenSubscriberProfile(onOpenProfile, userId) }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = openProfile)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A missing profileAvatarKey gives a null key, which is passed on to the avatar as is.
            LorroliaDialogAvatar(
                kind = DialogKind.Direct,
                avatarKey = str(row, "profileAvatarKey"),
                imageLoader = imageLoader,
                size = 38.dp,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name all the width left over, which keeps the delete button at
            // the row's end. Long names are cut to one line with an ellipsis.
            Text(
                personName(row),
                modifier = Modifier.weight(1f),
                color = LorroliaColors.TextPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // reload is not a remember key. The action keeps the MutableIntState it was first
            // built with.
            val removeUser =
                remember(
                    scope,
                    rest,
                    channelId,
                    userId,
                    context,
                ) {
                    DeleteSubscriberAction(scope, rest, channelId, userId, context, reload)
                }
            // This is the same userId that the row click uses, so the delete targets the person
            // whose name is shown.
            TextButton(
                onClick = removeUser,
                content = { Text("Удалить") },
            )
        }
    }
}
