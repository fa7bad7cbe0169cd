/*
 * Builds the per-row renderer for a post's comment list. Given an index, it draws the author's
 * avatar, their name and the comment text, and adds a delete button when the viewer may remove
 * that comment. The returned lambda reads `items` by index, so any index it gets must lie inside
 * `items`. The delete path passes the same scope, client, post id, `comments` list and count
 * callback on to `channelScreenDelComment`.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.ImageLoader

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.messages.MessageTextOrMedia

/**
 * The parameters are captured once, and each call only reads the row at `index`. `items` supplies
 * what is drawn, while `comments` is used only by the delete call.
 */
internal fun ChannelCommentItemContent(
    items: List<JSONObject>,
    onOpenProfile: (JSONObject) -> Unit,
    imageLoader: ImageLoader,
    canModerate: Boolean,
    meUserId: String,
    scope: CoroutineScope,
    rest: LorroliaRest,
    postId: String,
    onCountChanged: (Int) -> Unit,
    context: Context,
    comments: SnapshotStateList<JSONObject>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val c = items[index]
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onOpenProfile(c) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The avatar key falls back from `authorAvatarKey` to `profileAvatarKey`, and null is
        // passed when neither is present.
        LorroliaDialogAvatar(
            kind = DialogKind.Direct,
            avatarKey = c.str("authorAvatarKey") ?: c.str("profileAvatarKey"),
            imageLoader = imageLoader,
            size = 34.dp,
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column all the width left over, which keeps the delete button
        // at the row's end.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // The shown name falls back from nickname to display id, and then to the fixed label
            // "Пользователь".
            Text(
                c.str("authorNickname") ?: c.str("authorDisplayId") ?: "Пользователь",
                color = LorroliaColors.PrimaryBright,
                fontSize = 13.sp,
            )
            // A comment without a text field renders as an empty string.
            MessageTextOrMedia(text = c.str("text") ?: "")
        }
        // Moderators and the comment's own author may delete it.
        if (canModerate || (meUserId.isNotEmpty() && c.str("userId") == meUserId)) {
            // The `isNotEmpty` guard stops an empty `meUserId` from matching a comment whose
            // `userId` is also empty.
            IconButton(
                onClick = {
                    channelScreenDelComment(scope, rest, postId, c, comments, onCountChanged, context)
                },
            ) { ChannelScreenIconContent() }
        }
    }
}
