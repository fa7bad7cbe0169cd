/*
 * Draws two glass capsules for the dialogs screen: a three-segment category selector and a music
 * strip. The selector animates a float copy of the selected category's enum index. It turns that
 * value into a horizontal pixel offset for a highlight pill drawn behind the segment row. Taps go
 * out through onCategorySelected, so the pill moves only when the caller passes a new
 * selectedCategory back in. The music strip collects the shared player state and shows either a
 * static entry stub or compact transport controls, depending on whether a storage key is present.
 * Both capsules share the same blur style, edge brush and outer radius.
 */
package ru.lorrolia.app.feature.dialogs.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.dialogs.DialogsCategory
import ru.lorrolia.app.feature.music.MusicCover
import ru.lorrolia.app.feature.music.LorroliaMusicPlayer

/** Край «пузыря» — вертикальный градиент полупрозрачного белого. */
private val bubbleEdge = Brush.verticalGradient(
    listOf(
        Color.White.copy(alpha = 0.34f),
        Color.White.copy(alpha = 0.08f)
    )
)

/** Заливка активного сегмента — градиент с primary-оттенком. */
private val markerFill = Brush.verticalGradient(
    listOf(
        LorroliaColors.PrimaryBright.copy(alpha = 0.34f),
        LorroliaColors.Primary.copy(alpha = 0.22f)
    )
)

/**
 * Half of BubbleHeight, so the selector capsule's ends are full semicircles.
 */
private val BubbleOuterRadius = 36.dp

/**
 * Shared by the pill and by each segment's clip, so a segment's clipped shape matches the pill it
 * sits on.
 */
private val BubbleInnerRadius = 28.dp
/**
 * With the 5dp inner padding of the capsule, the pill and the segments get 72 − 2·5 = 62dp of
 * height.
 */
private val BubbleHeight = 72.dp
/**
 * Used both by the segment row's spacedBy and by the width and offset math for the pill. The two
 * must stay equal or the pill drifts off the segments.
 */
private val SegmentGap = 4.dp

/** Bottom bubble strip for `Dialogs`. Glass capsule with three segments (Все /
 *  Чаты / Каналы). Selected segment renders as a pill sitting on the glass. */
@Composable
fun DialogsCategoryBubble(
    selectedCategory: DialogsCategory,
    onCategorySelected: (DialogsCategory) -> Unit,
    hazeState: dev.chrisbanes.haze.HazeState,
    modifier: Modifier = Modifier
) {
    // The pill position comes from the order of these entries, while the segments below are laid
    // out by hand as ALL, CHATS, CHANNELS. The pill lands under the highlighted segment only while
    // the entry order and count match that layout.
    val categories = DialogsCategory.entries
    // indexOf gives −1 for a value missing from the list. Coercing it to 0 keeps the pill at the
    // first slot instead of a negative offset. For example, CHANNELS as the third entry gives 2.
    val selectedIndex = categories.indexOf(selectedCategory).coerceAtLeast(0)
    // Spring-анимация «таблетки» между сегментами.
    val pillPosition = androidx.compose.animation.core.animateFloatAsState(
        targetValue = selectedIndex.toFloat(),
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.88f,
            stiffness = androidx.compose.animation.core.Spring.StiffnessMediumLow,
        ),
        label = "bubble_indicator",
    )
    // The outer row holds only the capsule, which takes the whole width through weight(1f).
    androidx.compose.foundation.layout.Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("dialogs_bottom_bubble"),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Modifier order matters here. The clip comes before hazeEffect so the blur stays inside
        // the capsule. The padding comes after the border so the pill and segments sit 5dp inside
        // the edge. BoxWithConstraints then reports maxWidth net of that padding. selectableGroup
        // groups the segments for accessibility.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .height(BubbleHeight)
                .clip(RoundedCornerShape(BubbleOuterRadius))
                .hazeEffect(hazeState, bubbleGlass())
                .border(1.dp, bubbleEdge, RoundedCornerShape(BubbleOuterRadius))
                .padding(5.dp)
                .selectableGroup()
        ) {
            // Remove the gaps, then split the rest equally, just as the weighted Row below does.
            // Example: maxWidth 300dp with 3 categories gives (300 − 2·4) / 3 ≈ 97.33dp per
            // segment.
            val segmentWidth = (maxWidth - SegmentGap * (categories.size - 1)) / categories.size
            // Горизонтальный сдвиг «таблетки» к выбранному сегменту.
            val markerOffset =
                remember<Density.() -> IntOffset>(segmentWidth, pillPosition) {
                    {
                        // The lambda runs at placement time inside offset, so each animation frame
                        // only re-places the pill without recomposing. One step is segmentWidth +
                        // gap. Example: 97.33 + 4 = 101.33dp, so index 2 lands at 202.67dp, the
                        // third segment's start. A mid-spring value of 1.5 lands at 152dp.
                        IntOffset(
                            x = ((segmentWidth + SegmentGap) * pillPosition.value).roundToPx(),
                            y = 0,
                        )
                    }
                }
            // Declared before the segment row, so the Box draws it underneath the labels. It is
            // one segment wide, stretched to the padded height.
            Box(
                modifier = Modifier
                    .offset(markerOffset)
                    .width(segmentWidth)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(BubbleInnerRadius))
                    .background(brush = markerFill)
                    .border(
                        width = 1.dp,
                        brush = Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = 0.42f),
                                Color.White.copy(alpha = 0.10f)
                            )
                        ),
                        shape = RoundedCornerShape(BubbleInnerRadius)
                    )
            )
            // Covers the same padded area as the pill. The row's spacing equals SegmentGap, so
            // each weighted segment starts exactly at a multiple of segmentWidth + SegmentGap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                    SegmentGap
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Highlighting compares the category itself, not the index. The text colour is
                // therefore right even if the pill's index-based position is not.
                BubbleSegment(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("dialogs_filter_all"),
                    label = androidx.compose.ui.res.stringResource(ru.lorrolia.app.R.string.dialogs_filter_all),
                    icon = Icons.Filled.Apps,
                    selected = selectedCategory == DialogsCategory.ALL,
                    onClick = { onCategorySelected(DialogsCategory.ALL) }
                )
                BubbleSegment(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("dialogs_filter_chats"),
                    label = androidx.compose.ui.res.stringResource(ru.lorrolia.app.R.string.dialogs_filter_chats),
                    icon = Icons.AutoMirrored.Filled.Chat,
                    selected = selectedCategory == DialogsCategory.CHATS,
                    onClick = { onCategorySelected(DialogsCategory.CHATS) }
                )
                BubbleSegment(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("dialogs_filter_channels"),
                    label = androidx.compose.ui.res.stringResource(ru.lorrolia.app.R.string.dialogs_filter_channels),
                    icon = Icons.Filled.Campaign,
                    selected = selectedCategory == DialogsCategory.CHANNELS,
                    onClick = { onCategorySelected(DialogsCategory.CHANNELS) }
                )
            }
        }
    }
}

/** Glass-стиль «пузырей»: размытие фона с тёмным оттенком. */
private fun bubbleGlass(): HazeStyle =
    HazeStyle(
        LorroliaColors.BackgroundMid,
        HazeTint(Color(0x3D1A2542)),
        22.dp,
        0f,
        HazeTint(Color(0xF0141C32))
    )

/**
 * One tab of the selector: icon plus a one-line label, both tinted by an animated colour. It has
 * no background of its own, so the shared pill is the only selection highlight.
 */
@Composable
private fun BubbleSegment(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Fades between the primary and secondary text colours over 180ms. The icon and the label
    // share this colour, so they change together.
    val segmentContentColor by animateColorAsState(
        targetValue = if (selected) LorroliaColors.TextPrimary else LorroliaColors.TextSecondary,
        animationSpec = tween(180),
        label = "bubble_seg_content"
    )
    // The label doubles as the segment's accessibility description, because the icon below has
    // none.
    val contentDesc = label
    // Remembered so the same source survives recomposition. Together with indication = null, a tap
    // shows no ripple, only the pill moving.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(BubbleInnerRadius))
            .semantics(mergeDescendants = false) {
                // Sets the selected flag and description on the segment node, with
                // mergeDescendants off. The selectable below adds its own tab semantics for the
                // same state.
                this.selected = selected
                this.contentDescription = contentDesc
            }
            // selectable — единственный клик-обработчик сегмента.
            .selectable(
                selected = selected,
                onClick = onClick,
                indication = null,
                interactionSource = interactionSource,
                role = Role.Tab
            )
            .padding(horizontal = 6.dp),
        horizontalArrangement =
            androidx.compose.foundation.layout.Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null so screen readers do not read the segment twice.
        androidx.compose.material3.Icon(
            imageVector = icon,
            contentDescription = null,
            tint = segmentContentColor,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(6.dp))
        // The segment width is fixed by its weight, so long labels stay on one line and end in an
        // ellipsis. Selection only changes the weight and colour.
        androidx.compose.material3.Text(
            text = label,
            color = segmentContentColor,
            style =
                MaterialTheme.typography.labelLarge.copy(
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                ),
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
        )
    }
}

/** Music strip for `Dialogs`: glass capsule that opens the music screen on tap. */
@Composable
fun DialogsMusicStrip(
    hazeState: dev.chrisbanes.haze.HazeState,
    imageLoader: coil3.ImageLoader,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Живой плеер в вёрстке стаба (60dp высота, glass-стиль, скругления).
    // При выключенном плеере — стаб (иконка + текст + стрелка). При
    // включённом — компактный плеер: prev/play-pause/next + обложка
    // + название/исполнитель, без прогресса.
    val ps by LorroliaMusicPlayer.state.collectAsState()
    // Same clip, blur and border chain as the selector, but 60dp tall. The whole strip calls
    // onOpen when tapped, and the transport buttons inside handle their own taps.
    androidx.compose.foundation.layout.Row(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(BubbleOuterRadius))
            .hazeEffect(hazeState, bubbleGlass())
            .border(1.dp, bubbleEdge, RoundedCornerShape(BubbleOuterRadius))
            .clickable(onClick = onOpen)
            .padding(horizontal = 8.dp)
            .testTag("dialogs_music_strip"),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null storageKey in the collected player state selects the stub. Any other value shows
        // the controls, and the strip recomposes whenever the player's state flow emits.
        if (ps.storageKey == null) {
            // A round gradient badge with a centred note icon.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(
                        brush = Brush.linearGradient(
                            listOf(Color(0xFF6D28D9), Color(0xFF4F46E5))
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Decorative, so it has no description; the title text beside it carries the
                // meaning.
                androidx.compose.material3.Icon(
                    imageVector = Icons.Filled.MusicNote,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(22.dp)
                )
            }
            // Spacing between the badge and the title.
            Spacer(Modifier.width(12.dp))
            // weight(1f) takes the free width and pushes the arrow to the end of the strip.
            Text(
                text = "Моя музыка",
                style = MaterialTheme.typography.titleSmall,
                color = LorroliaColors.TextPrimary,
                modifier = Modifier.weight(1f)
            )
            // Disabled-tint arrow, with end padding so it clears the rounded edge.
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = LorroliaColors.TextDisabled,
                modifier = Modifier.padding(end = 6.dp)
            )
        } else {
            // Calls the shared player object directly. State changes come back through the state
            // flow collected above, not through a return value.
            IconButton(
                onClick = { LorroliaMusicPlayer.previous() },
                modifier = Modifier.size(40.dp),
            ) {
                // Icon without a description.
                Icon(
                    imageVector = Icons.Filled.SkipPrevious,
                    contentDescription = null,
                    tint = LorroliaColors.TextPrimary,
                )
            }
            // Reuses markerFill and a circle border so the main button matches the selector pill.
            // At 44dp it is larger than the 40dp neighbouring buttons.
            IconButton(
                onClick = { LorroliaMusicPlayer.togglePlay() },
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(markerFill)
                    .border(1.dp, Color.White.copy(alpha = 0.28f), CircleShape),
            ) {
                // Both the glyph and the spoken description follow ps.playing. A playing track
                // shows pause, and a stopped one shows play.
                androidx.compose.material3.Icon(
                    imageVector = if (ps.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (ps.playing) "Пауза" else "Играть",
                    tint = LorroliaColors.TextPrimary,
                )
            }
            // Skips forward through the same player object.
            IconButton(
                onClick = { LorroliaMusicPlayer.next() },
                modifier = Modifier.size(40.dp),
            ) {
                // Icon without a description.
                Icon(
                    imageVector = Icons.Filled.SkipNext,
                    contentDescription = null,
                    tint = LorroliaColors.TextPrimary,
                )
            }
            // Separates the transport buttons from the cover.
            Spacer(Modifier.width(6.dp))
            // The Box clips the cover to a circle, whatever shape MusicCover draws.
            Box(modifier = Modifier.clip(CircleShape), contentAlignment = Alignment.TopStart) {
                // Renders the cover for ps.coverKey at 40dp using the injected image loader.
                MusicCover(ps.coverKey, imageLoader, 40.dp)
            }
            // Gap before the text column.
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the rest of the row, so both lines ellipsize
            // instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = ps.title,
                    color = LorroliaColors.TextPrimary,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The artist line appears only when the state has an artist. Otherwise the title
                // sits alone in the column.
                ps.artist?.let {
                    Text(
                        text = it,
                        color = LorroliaColors.TextSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
