/*
 * Builds a people screen inside the shared screen scaffold, plus a reusable person row with an
 * avatar, an online dot, a name, a subtitle and trailing actions. PeopleScreen keeps the selected
 * tab in remembered state and passes it, with the REST client, image loader and profile callback,
 * to peopleScreenContent. personName turns a profile JSON into a display name. REPORT_REASONS
 * pairs each key with its Russian label.
 */
package ru.lorrolia.app.feature.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.ui.components.LorroliaScreen
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar

private val REPORT_REASONS = listOf(
    "spam" to "Спам", "abuse" to "Оскорбления", "fraud" to "Мошенничество",
    "adult" to "Материалы для взрослых", "violence" to "Насилие", "other" to "Другое",
)

/**
 * Tries nickname, then displayId, then userInternalId, and stops at the first one that str returns
 * as non-null. If none is found, it returns the fixed label. For example, a profile with only
 * displayId "u42" returns "u42".
 */
fun personName(profile: JSONObject): String =
    profile.str("nickname") ?: profile.str("displayId")
        ?: profile.str("userInternalId") ?: "Пользователь"

@Composable
fun PeopleScreen(
    initialTab: Int = 0,
    rest: LorroliaRest,
    imageLoader: ImageLoader,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    // Выбранная вкладка.
    val tabIndex = remember { mutableIntStateOf(initialTab) }
    LorroliaScreen("Люди", onBack = onBack) {
        // Passes the state object rather than its value, so the content can read and change the
        // tab, and the choice survives recomposition.
        peopleScreenContent(rest, imageLoader, onOpenProfile, tabIndex)
    }
}

@Composable
private fun PersonRow(
    name: String,
    avatarKey: String?,
    subtitle: String,
    online: Boolean,
    imageLoader: ImageLoader,
    onClick: () -> Unit,
    // Кнопки действий в правом крае строки.
    actions: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Box stacks the green dot over the avatar's bottom-end corner, and the dot is drawn only
        // when online is true.
        Box {
            LorroliaDialogAvatar(DialogKind.Direct, avatarKey, imageLoader, size = 46.dp)
            if (online) {
                Box(
                    Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape)
                        .background(Color(0xFF3DDC84)),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the remaining width, so the actions stay at the right edge and
        // long text is cut to one ellipsized line.
        Column(Modifier.weight(1f)) {
            Text(name, color = LorroliaColors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = LorroliaColors.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        actions()
    }
}
