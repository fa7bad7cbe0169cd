/*
 * Renders one row of a lazy list from a JSONObject item: an avatar, a one-line title and a
 * one-line subtitle, with the whole row clickable. The click handler is a DiscoverItemClickAction
 * built from the item's id, its title, both open callbacks, the raw object and the shared
 * channelsTab state. The handler is remembered, so recomposition reuses it while its keys stay the
 * same. channelsTab also chooses whether the avatar is drawn as a channel or as a group.
 */
package ru.lorrolia.app.feature.channels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.ImageLoader

import org.json.JSONObject

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar

internal class ChannelItemContent(
    private val items: List<Any?>,
    private val onOpenChannel: (String, String) -> Unit,
    private val onOpenGroup: (String, String, Boolean) -> Unit,
    private val channelsTab: MutableState<Boolean>,
    private val imageLoader: ImageLoader,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry that gets rendered must be a JSONObject; any other type throws
        // ClassCastException here.
        val o = items[index] as JSONObject
        // optString returns an empty string when "id" is missing, so cid is never null.
        val cid = o.optString("id")
        // The placeholder title is used whenever str returns null for "title".
        val title = o.str("title") ?: "Без названия"
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClick =
                        remember(onOpenChannel, cid, title, onOpenGroup, o) {
                            DiscoverItemClickAction(
                                onOpenChannel,
                                cid,
                                title,
                                onOpenGroup,
                                o,
                                channelsTab,
                            )
                        },
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LorroliaDialogAvatar(
                kind = if (channelsTab.value) DialogKind.Channel else DialogKind.Group,
                avatarKey = o.str("avatarStorageKey"),
                imageLoader = imageLoader,
                size = 46.dp,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the column the width left over after the 46dp avatar and the 12dp
            // spacer, which lets the ellipsis take effect on long text.
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Text(
                    title,
                    color = LorroliaColors.TextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle falls back in order: the description first, then a subscriber line,
                // then an empty string. For example, an item with no description and
                // subscriberCount 250 shows "Подписчиков: 250".
                val desc = o.str("description") ?: (
                    if (o.has("subscriberCount")) {
                        "Подписчиков: ${o.optInt("subscriberCount")}"
                    } else {
                        ""
                    }
                )
                Text(
                    desc,
                    fontSize = 13.sp,
                    color = LorroliaColors.TextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
