package ru.lorrolia.app.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors

private val CardShape = RoundedCornerShape(16.dp)
private val GlassShape = RoundedCornerShape(24.dp)
private val ChipShape = RoundedCornerShape(50)

/**
 * Screen frame: a top bar with «Назад», the title, an optional subtitle and an actions slot,
 * then [content] in a column that fills the rest of the screen.
 */
@Composable
fun LorroliaScreen(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(LorroliaColors.Background)
            .statusBarsPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = LorroliaColors.TextPrimary,
                )
            }
            Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    color = LorroliaColors.TextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.labelMedium,
                        color = LorroliaColors.TextSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            actions()
        }
        Column(Modifier.fillMaxWidth().weight(1f), content = content)
    }
}

/** Spinner in the middle of the free space. */
@Composable
fun LorroliaLoading() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
    }
}

/** Centred message (empty list, error); with [onRetry] a «Повторить» button below it. */
@Composable
fun LorroliaMessage(
    text: String,
    onRetry: (() -> Unit)? = null,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text,
            color = LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        if (onRetry != null) {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onRetry) {
                Text("Повторить", color = LorroliaColors.PrimaryBright)
            }
        }
    }
}

/**
 * Tappable menu row: optional icon, title and optional chevron; [danger] paints it in the error
 * colour. [leadingVector], [showChevron] and [destructive] are the same as [icon], [hasChevron]
 * and [danger], under the names some call sites use.
 */
@Composable
fun LorroliaMenuRow(
    title: String,
    icon: ImageVector? = null,
    danger: Boolean = false,
    hasChevron: Boolean = false,
    leadingVector: ImageVector? = null,
    showChevron: Boolean = false,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val red = danger || destructive
    val leading = icon ?: leadingVector
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            Icon(
                leading,
                contentDescription = null,
                tint = if (red) LorroliaColors.Error else LorroliaColors.TextSecondary,
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.width(14.dp))
        }
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = if (red) LorroliaColors.Error else LorroliaColors.TextPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (hasChevron || showChevron) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = LorroliaColors.TextSecondary,
            )
        }
    }
}

/** Group of rows on one rounded glass plate, with an optional [header] above it. */
@Composable
fun LorroliaRowGroup(
    header: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        if (header != null) {
            Text(
                header,
                style = MaterialTheme.typography.labelMedium,
                color = LorroliaColors.TextSecondary,
                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(CardShape)
                .background(LorroliaColors.Glass),
            content = content,
        )
    }
}

/** Selectable pill used as a tab or a filter. */
@Composable
fun LorroliaChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .clip(ChipShape)
            .background(if (selected) LorroliaColors.Primary else LorroliaColors.Glass)
            .border(1.dp, if (selected) LorroliaColors.Primary else LorroliaColors.Border, ChipShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            text,
            color = if (selected) LorroliaColors.OnPrimary else LorroliaColors.TextPrimary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Plain full-width card on the surface colour. */
@Composable
fun LorroliaCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(LorroliaColors.Surface)
            .border(1.dp, LorroliaColors.Border, CardShape)
            .padding(16.dp),
        content = content,
    )
}

/** Translucent card of the auth screens. */
@Composable
fun LorroliaGlassCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .clip(GlassShape)
            .background(LorroliaColors.Glass)
            .border(1.dp, LorroliaColors.Border, GlassShape)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        content = content,
    )
}

/** Checkbox with its label; the whole row toggles. */
@Composable
fun LorroliaCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    Row(
        modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            )
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = LorroliaColors.Primary,
                uncheckedColor = LorroliaColors.TextSecondary,
                checkmarkColor = LorroliaColors.OnPrimary,
            ),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            color = LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
