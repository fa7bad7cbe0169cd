/*
 * Draws a message's reactions as a wrapping row of chips, each with the reaction's face and count,
 * and draws one reaction face on its own. MessageReactionsRow calls ReactionFace at 18 dp for
 * every chip. ReactionFace asks MessageReactions.picture for a drawable resource and falls back to
 * the emoji text when there is none. The row keeps no state: a tap only passes the chip's emoji to
 * the caller, who decides what changes.
 */
package ru.lorrolia.app.feature.messages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Reaction chips under a message; my own reaction is highlighted. Tapping a chip toggles that
 * reaction. Nothing is drawn when there are no reactions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MessageReactionsRow(
    reactions: List<MessageReactionUi>,
    myReaction: String?,
    onToggleReaction: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before FlowRow means an empty list emits no layout at all, so no spacing or test
    // tag is left behind.
    if (reactions.isEmpty()) return
    FlowRow(
        modifier = modifier.testTag("message_reactions"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        reactions.forEach { reaction ->
            val mine = myReaction != null && MessageReactions.allowed(reaction.emoji, listOf(myReaction))
            Row(
                modifier = Modifier
                    .background(
                        if (mine) LorroliaColors.Primary.copy(alpha = 0.32f) else LorroliaColors.Glass,
                        RoundedCornerShape(12.dp),
                    )
                    .clickable { onToggleReaction(reaction.emoji) }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ReactionFace(reaction.emoji, 18.dp)
                Text(
                    text = reaction.count.toString(),
                    color = if (mine) LorroliaColors.TextPrimary else LorroliaColors.TextSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** A reaction drawn as its picture, or as the emoji itself when it has none. */
@Composable
internal fun ReactionFace(emoji: String, size: Dp) {
    val picture = MessageReactions.picture(emoji)
    if (picture != null) {
        // The emoji stays the content description, so the reaction is still announced when it is
        // drawn as a picture.
        Image(
            painter = painterResource(picture),
            contentDescription = emoji,
            modifier = Modifier.size(size),
        )
    } else {
        // The fallback glyph is 80% of the box, converted through the current density. For
        // example, 18 dp becomes 14.4 dp, which toSp turns into 14.4 sp at font scale 1. The emoji
        // therefore keeps the same on-screen size whatever the user's font scale.
        Text(text = emoji, fontSize = with(LocalDensity.current) { (size * 0.8f).toSp() })
    }
}
