/*
 * Runs a global search for the dialogs screen and draws its results. searchAcrossLorrolia trims
 * the query and, for queries long enough, sends up to three REST requests chosen by the current
 * category: a profile lookup, a group-chat search and a channel search. It drops entries the user
 * already belongs to or owns, and turns each remaining JSON object into a GlobalSearchHit inside a
 * titled GlobalSearchGroup. GlobalSearchHeader and GlobalSearchRow then draw a group title and one
 * hit as a clickable row.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.network.urlPart

/** Минимальная длина запроса для глобального поиска. */
const val GLOBAL_SEARCH_MIN_CHARS = 2

/**
 * Группы в фиксированном порядке
 * «Люди в LORROLIA → Чаты в LORROLIA → Каналы в LORROLIA», пустые секции не добавляются.
 */
suspend fun searchAcrossLorrolia(
    rest: LorroliaRest,
    query: String,
    category: DialogsCategory,
    meUserId: String,
): List<GlobalSearchGroup> {
    // Trimming comes before the length check, so a query of " a " counts as one character and
    // returns no groups; the trimmed text is also what gets URL-encoded.
    val q = query.trim()
    // Below the minimum, no request is sent at all.
    if (q.length < GLOBAL_SEARCH_MIN_CHARS) return emptyList()
    val groups = mutableListOf<GlobalSearchGroup>()

    // 1. Люди — только в категории «Все».
    if (category == DialogsCategory.ALL) {
        // The query is used as a path segment, so a profile is found only when the whole query
        // identifies a user. A non-ok response or a missing "profile" object yields null and no
        // people group.
        val profile = rest.get("users/${q.urlPart()}/profile").takeIf { it.ok }?.json?.optJSONObject("profile")
        // Свой профиль не показываем.
        if (profile != null && profile.optString("userInternalId") != meUserId) {
            groups += GlobalSearchGroup("Люди в LORROLIA", listOf(profile.personHit()))
        }
    }

    // 2. Групповые чаты, в которых пользователь не состоит.
    if (category != DialogsCategory.CHANNELS) {
        // This request runs for every category except CHANNELS. A missing "isMember" reads as
        // false through optBoolean, so such a chat is kept.
        val nonMember = rest.get("group-chats?q=${q.urlPart()}")
            .json?.optJSONArray("chats").objects().filterNot { it.optBoolean("isMember") }
        val hits = nonMember.map { o ->
            val id = o.optString("id")
            val title = o.str("title") ?: "Чат"
            // Any accessType other than exactly "private", including an absent one, gives the
            // open-chat subtitle.
            val isPrivate = o.str("accessType") == "private"
            val avatarKey = o.str("avatarStorageKey")
            val editors = o.optBoolean("isAdvanced")
            GlobalSearchHit(
                DialogKind.Group, id, title,
                if (isPrivate) "Закрытый чат" else "Открытый чат", "Вступить",
                avatarKey,
                editors,
            )
        }
        // An empty section is skipped, so the section order stays fixed but a section may be
        // missing.
        if (hits.isNotEmpty()) groups += GlobalSearchGroup("Чаты в LORROLIA", hits)
    }

    // 3. Каналы без подписки и не свои.
    if (category != DialogsCategory.CHATS) {
        val browse = rest.get("channels?q=${q.urlPart()}")
            .json?.optJSONArray("channels").objects()
        // A channel is hidden if any one of three checks holds. For example, membership "owner"
        // with isSubscribed false is still hidden, as is a channel whose ownerId equals meUserId.
        val visible = browse.filterNot { o ->
            o.optBoolean("isSubscribed") ||
                o.str("membership") in listOf("owner", "subscriber") ||
                o.optString("ownerId") == meUserId
        }
        val hits = visible.map { o ->
            val id = o.optString("id")
            val title = o.str("title") ?: "Канал"
            val isPrivate = o.str("accessType") == "private"
            GlobalSearchHit(
                DialogKind.Channel, id, title,
                if (isPrivate) "Закрытый канал" else "Открытый канал", "Подписаться",
                o.str("avatarStorageKey"),
            )
        }
        if (hits.isNotEmpty()) groups += GlobalSearchGroup("Каналы в LORROLIA", hits)
    }
    // The list holds at most three groups in the order people, chats, channels, and it may be
    // empty.
    return groups
}

/** Подзаголовок — «ID <displayId>» или пусто; тег — по флагам дружбы. */
private fun JSONObject.personHit(): GlobalSearchHit {
    // The title falls back from nickname to displayId to a fixed word. A profile with only
    // displayId "abc" gets the title "abc" and the subtitle "ID abc".
    val title = str("nickname") ?: str("displayId") ?: "Пользователь"
    val subtitle = str("displayId")?.let { "ID $it" }.orEmpty()
    // The flags are checked in this order and the first true one wins, so friendship outranks
    // pending requests. If none is true, the tag is empty and GlobalSearchRow draws no tag.
    val tag = when {
        optBoolean("hasFriendship") -> "В друзьях"
        optBoolean("requestInPending") -> "Хочет в друзья"
        optBoolean("requestOutPending") -> "Заявка отправлена"
        optBoolean("canSendFriendRequest") -> "Добавить"
        else -> ""
    }
    return GlobalSearchHit(
        DialogKind.Direct, optString("userInternalId"), title, subtitle, tag,
        str("profileAvatarKey"),
    )
}

/** Заголовок группы результатов. */
@Composable
fun GlobalSearchHeader(title: String) {
    Text(
        text = title,
        color = LorroliaColors.TextSecondary,
        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Medium),
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 4.dp),
    )
}

/** Строка результата: аватар, заголовок, подзаголовок и тег. */
@Composable
fun GlobalSearchRow(hit: GlobalSearchHit, imageLoader: ImageLoader, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LorroliaDialogAvatar(
            kind = hit.kind,
            avatarKey = hit.avatarKey,
            imageLoader = imageLoader,
            size = 46.dp,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the remaining width, so the tag stays at the row's end
        // and long titles are cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                hit.title,
                color = LorroliaColors.TextPrimary,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                hit.subtitle,
                color = LorroliaColors.TextSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // An empty tag leaves out both the spacer and the text.
        if (hit.tag.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(
                hit.tag,
                color = LorroliaColors.PrimaryBright,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
