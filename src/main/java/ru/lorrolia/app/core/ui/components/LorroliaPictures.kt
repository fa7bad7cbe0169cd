/*
 * Maps role names and topic emoji to drawable resource ids, and draws such a resource as a
 * decorative square image. role tries staffRole first and falls back to a member or custom
 * picture, so it never returns null. topic cleans up its input, swaps known aliases for their
 * canonical emoji and looks the result up in a map built from topicChoices.
 */
package ru.lorrolia.app.core.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.R

/**
 * Заменители эмодзи — векторные символы.
 * Используются Image(painterResource), а не текст.
 */
object LorroliaPictures {
    /**
     * Exact, case-sensitive match; null or any other string gives null, meaning no staff picture.
     */
    @DrawableRes fun staffRole(role: String?): Int? = when (role) {
        "owner" -> R.drawable.role_owner
        "admin" -> R.drawable.role_admin
        "moderator" -> R.drawable.role_moderator
        else -> null
    }

    @DrawableRes fun role(role: String?): Int =
        staffRole(role) ?: when (role) {
            // Reached only when staffRole gave null: null and member share one picture, while any
            // other string, such as a custom role name, gets the custom one.
            null, "member" -> R.drawable.role_member
            else -> R.drawable.role_custom
        }

    val topicChoices: List<Pair<String, Int>> = listOf(
        "💬" to R.drawable.topic_chat,
        "📢" to R.drawable.topic_megaphone,
        "📜" to R.drawable.topic_rules,
        "❓" to R.drawable.topic_question,
        "💡" to R.drawable.topic_idea,
        "🎉" to R.drawable.topic_party,
        "💰" to R.drawable.topic_coins,
        "🛒" to R.drawable.topic_cart,
        "🔄" to R.drawable.topic_exchange,
        "⚖" to R.drawable.topic_scales,
        "⭐" to R.drawable.topic_reviews,
        "🛡" to R.drawable.topic_warning,
        "🤝" to R.drawable.topic_handshake,
        "📦" to R.drawable.topic_parcel,
        "🏷" to R.drawable.topic_tag,
        "🎮" to R.drawable.topic_gamepad,
        "🏆" to R.drawable.topic_trophy,
        "⚔" to R.drawable.topic_swords,
        "🎥" to R.drawable.topic_camera,
        "🎵" to R.drawable.topic_music,
        "📖" to R.drawable.topic_book,
        "📁" to R.drawable.topic_folder,
        "🔧" to R.drawable.topic_support,
        "💼" to R.drawable.topic_briefcase,
        "📅" to R.drawable.topic_calendar,
        "✅" to R.drawable.topic_checklist,
        "❤" to R.drawable.topic_heart,
        "🚀" to R.drawable.topic_rocket,
        "📊" to R.drawable.topic_chart,
        "🌍" to R.drawable.topic_globe,
        "🎁" to R.drawable.topic_gift,
        "🔥" to R.drawable.topic_flame,
    )

    private val topics: Map<String, Int> = topicChoices.toMap()

    /**
     * Each target must be a key of topicChoices, or the alias resolves to null.
     */
    private val topicAliases = mapOf(
        "📣" to "📢",
        "⚙" to "🔧",
        "📷" to "🎥",
        "📝" to "✅",
    )

    @DrawableRes fun topic(emoji: String?): Int? {
        // Null becomes empty; dropping U+FE0F and surrounding spaces lets an emoji match with or
        // without that selector.
        val normalized = emoji.orEmpty().replace("\uFE0F", "").trim()
        return topics[topicAliases[normalized] ?: normalized]
    }
}

@Composable
fun LorroliaPicture(@DrawableRes res: Int, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    // contentDescription is null, so screen readers skip the image; size sets both width and
    // height after the caller's modifier, and Fit keeps the aspect ratio inside that square.
    Image(
        painter = painterResource(res),
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = modifier.size(size),
    )
}
