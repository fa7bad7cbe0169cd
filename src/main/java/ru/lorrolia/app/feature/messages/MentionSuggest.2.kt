package ru.lorrolia.app.feature.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * «@»-подсказки участников чата под полем ввода. Клик по участнику заменяет
 * текущий «@хвост» на «@userId » через [onTextChange].
 */
@Composable
fun MentionSuggestions(
    chatId: String,
    meId: String,
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Нет «@хвоста» в конце текста — подсказки не показываем.
    val query = remember(text) { MentionSuggest.query(text) } ?: return
    // The early return above drops this state and the effect whenever no «@» tail is present, so
    // members reload each time a new tail is typed.
    val app = LocalContext.current.applicationContext as LorroliaApplication
    // Keyed on chatId so a chat switch starts from an empty list instead of the previous chat's
    // members.
    var members by remember(chatId) { mutableStateOf(emptyList<MentionSuggest.Member>()) }
    // Runs once per chatId. Typing only changes the query, not the load, and a chat switch cancels
    // an unfinished load.
    LaunchedEffect(chatId) {
        members = MentionSuggest.load(app, chatId, meId)
    }
    val shown = remember(members, query) { MentionSuggest.pick(members, query) }
    // Also covers the moment before the load finishes, so no empty panel flashes.
    if (shown.isEmpty()) return

    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(LorroliaColors.SurfaceElevated)
            .padding(vertical = 4.dp),
    ) {
        for (member in shown) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onTextChange(MentionSuggest.insert(text, member)) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(LorroliaColors.Primary.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // An empty name gives an empty initial. Locale.ROOT keeps the letter the same
                    // whatever the device language.
                    Text(
                        member.name.take(1).uppercase(Locale.ROOT),
                        color = LorroliaColors.TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    member.name,
                    Modifier.weight(1f),
                    color = LorroliaColors.TextPrimary,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The id is shown only for premium members, and only when it differs from the
                // name, so it never repeats.
                if (member.premium && member.name != member.userId) {
                    Text(
                        member.userId,
                        color = LorroliaColors.TextSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
