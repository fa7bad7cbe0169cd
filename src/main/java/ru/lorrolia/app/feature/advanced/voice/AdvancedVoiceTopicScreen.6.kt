/*
 * Draws the header bar of a voice topic screen as a single Row: a back button, a title column, an
 * optional diagnostics button, a connection indicator and a room menu button. The caller supplies
 * all text, state and callbacks. The only logic here picks the indicator colour from the
 * connection state and chooses whether that state shows as a dot or as status text. Test tags on
 * the dot and the menu button let UI tests find them.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.core.design.LorroliaColors

// Header bar: back control, the topic and group titles, the connection status or dot,
// and the room menu button.
@Composable private fun VoiceHeader(topicTitle: String, groupTitle: String, statusText: String, connection: AdvancedVoiceConnectionUi, onBack: () -> Unit, onDebugVideoDiag: (() -> Unit)? = null, occupancy: String? = null, onOpenMenu: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = LorroliaColors.textPrimary) }
        // weight(1f) gives this column whatever width the fixed-size controls leave, so long
        // titles ellipsize instead of pushing the buttons off screen.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(topicTitle, color = LorroliaColors.textPrimary, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a null occupancy. Occupancy "3" with group "Team" gives
            // "Участников: 3 · Team", while a null occupancy gives just "Team" with no leading
            // separator.
            Text(
                listOfNotNull(occupancy?.let { "Участников: $it" }, groupTitle).joinToString(" · "),
                color = LorroliaColors.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Кнопка диагностики — только если передан обработчик.
        if (onDebugVideoDiag != null) {
            TextButton(onClick = onDebugVideoDiag) { Text("Диагн.", color = LorroliaColors.textSecondary, fontSize = 12.sp) }
        }
        // Any connection state not listed below falls back to the secondary text colour, which the
        // status text then uses.
        val dotColor =
            when (connection) {
                AdvancedVoiceConnectionUi.Connected -> Color(0xFF3DDC84) // яркий зелёный
                AdvancedVoiceConnectionUi.Reconnecting -> Color(0xFFFFC107) // жёлтый
                AdvancedVoiceConnectionUi.Error -> Color(0xFFFF6B6B) // красный
                else -> LorroliaColors.textSecondary
            }
        // «Соединён» — только зелёная точка (без подписи); иначе — подпись.
        if (connection == AdvancedVoiceConnectionUi.Connected) {
            // In the Connected state statusText is not shown at all. The clip comes before
            // background so the 10dp fill is drawn as a circle.
            Box(Modifier.padding(horizontal = 4.dp).size(10.dp).clip(CircleShape).background(dotColor).testTag("voice_connected_dot"))
        } else {
            // The 110dp cap makes long status text ellipsize rather than take width from the
            // weighted title column.
            Text(statusText, color = dotColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 110.dp))
        }
        // Меню этой комнаты (трёхточие) — справа
        IconButton(onClick = onOpenMenu, modifier = Modifier.testTag("voice_room_menu")) {
            @Suppress("DEPRECATION")
            Icon(Icons.Default.MoreVert, contentDescription = "Меню комнаты", tint = LorroliaColors.textPrimary)
        }
    }
}
