/*
 * Shows a date label as a rounded chip, centered across the full width of the list.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors

@Composable
fun DmDateSeparator(
    label: String,
    modifier: Modifier = Modifier,
) {
    // The Box fills the width so that contentAlignment can center the chip, and its 10dp vertical
    // padding keeps space between the separator and the rows around it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The background is applied before the padding, so the 12dp-rounded fill covers the text
        // and its 12dp by 4dp inner padding.
        Text(
            text = label,
            modifier = Modifier
                .background(LorroliaColors.SurfaceElevated, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
