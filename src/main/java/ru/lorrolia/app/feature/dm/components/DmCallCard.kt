/*
 * Renders one call entry in a direct-message chat as a rounded card: a tinted circular icon
 * followed by the call title and an optional duration line. Its look comes from two inputs: the
 * title text, scanned for fixed substrings to choose a missed or ended state, and the outgoing
 * flag, which chooses the accent color.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.dm.DmCallUi

/**
 * Accent for the icon and its circle when the call is outgoing; IncomingAccent covers every other
 * call.
 */
private val OutgoingAccent = Color(0xFFFF9768)
private val IncomingAccent = Color(0xFF55E1E7)
/**
 * Title color shared by missed and ended calls.
 */
private val MissedTitle    = Color(0xFFFF9BAC)

@Composable
fun DmCallCard(
    call: DmCallUi,
    outgoing: Boolean,
    modifier: Modifier = Modifier
) {
    // The state is read only from the title text through case-insensitive substring checks, so
    // longer word forms containing these stems also match.
    val missed = call.title.contains("Пропущен", ignoreCase = true)
    val ended = call.title.contains("не состоялся", ignoreCase = true) ||
        call.title.contains("отклон", ignoreCase = true) ||
        call.title.contains("отмен", ignoreCase = true)
    // Missed takes priority, so a title matching both checks shows the missed icon.
    val icon = when {
        missed -> Icons.Filled.PhoneMissed
        ended -> Icons.Filled.CallEnd
        else -> Icons.Filled.Call
    }
    val accent = if (outgoing) OutgoingAccent else IncomingAccent
    Row(
        modifier = modifier
            .background(LorroliaColors.SurfaceElevated, RoundedCornerShape(16.dp))
            .border(1.dp, LorroliaColors.Border, RoundedCornerShape(16.dp))
            .padding(start = 10.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circle uses the accent at 15% alpha behind the icon at full accent.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(accent.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The title doubles as the icon's accessibility description.
            Icon(imageVector = icon, contentDescription = call.title, modifier = Modifier.size(22.dp), tint = accent)
        }
        Column {
            Text(
                text = call.title,
                color = if (missed || ended) MissedTitle else LorroliaColors.TextPrimary,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
            )
            // A null, empty or whitespace-only duration adds no second line.
            call.durationText?.takeIf { it.isNotBlank() }?.let { dur ->
                Text(dur, color = LorroliaColors.TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
