/*
 * Draws Sparks gifts in Compose: one card for a gift in the feed, and a four-column shelf of a
 * person's gifts with a detail dialog. The shelf loads the list over LorroliaRest and maps each
 * JSON object through SparksGiftUi.from. It keeps the list, a local reload counter and the
 * selected gift in remembered state, and a successful hide/show request bumps the counter so the
 * loading effect runs again. The card and the dialog both get an optional melody from melodyOf,
 * which reads the shared Sparks.catalog flow and starts a catalog load while it is still null.
 */
package ru.lorrolia.app.feature.sparks

import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.urlPart

/**
 * Opaque dark background, private to this file and used only by SparksGiftCard.
 */
private val CardBg = Color(0xFF111A2E)

/**
 * Карточка подарка в ленте — пришёл тебе или ты подарил. Рамка окрашена по редкости подарка.
 */
@Composable
fun SparksGiftCard(gift: SparksGiftUi, outgoing: Boolean, modifier: Modifier = Modifier) {
    // Computed once and used twice: for the border at 60% alpha and at full strength for the
    // rarity label.
    val rarityColor = Sparks.rarityColor(gift.rarity)
    Column(
        modifier = modifier
            .widthIn(min = 180.dp, max = 240.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(CardBg)
            .border(1.dp, rarityColor.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The caption depends only on outgoing; the gift itself says nothing about direction.
        Text(
            if (outgoing) "Вы подарили" else "Вам подарок",
            color = LorroliaColors.TextSecondary,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        SparksGiftPicture(gift.giftId, gift.icon, 88.dp)
        Spacer(Modifier.height(6.dp))
        Text(
            gift.name,
            color = LorroliaColors.TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // The label is the rarity title, with the serial appended only when serial is set, and the
        // limit only when both are set. Serial 7 and limit 100 give "title · №7 из 100", serial 7
        // without a limit gives "title · №7", and no serial gives the bare title even if a limit
        // exists.
        Text(
            Sparks.rarityTitle(gift.rarity) +
                if (gift.serial != null) " · №${gift.serial}${gift.limit?.let { " из $it" } ?: ""}" else "",
            color = rarityColor,
            fontSize = 12.sp,
        )
        // A blank or whitespace-only message draws neither the spacer nor the quoted text.
        if (gift.message.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "«${gift.message}»",
                color = LorroliaColors.TextPrimary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Мелодия подарка из каталога, если она есть.
        melodyOf(gift.giftId)?.let { melody ->
            Spacer(Modifier.height(8.dp))
            SparksMelodyButton(melody)
        }
        // Голосовое послание к подарку.
        gift.voicePath?.let { voice ->
            Spacer(Modifier.height(8.dp))
            // The recorded duration voiceMs is passed with the path, and may be null.
            SparksVoiceButton(voice, gift.voiceMs)
        }
    }
}

/** Путь к мелодии подарка из каталога — null, если у подарка нет аудио. */
@Composable
private fun melodyOf(giftId: String): String? {
    // The application must be LorroliaApplication, since its rest client is used to load the catalog.
    val ctx = androidx.compose.ui.platform.LocalContext.current.applicationContext as ru.lorrolia.app.LorroliaApplication
    // Collecting as state makes every caller recompose when the shared catalog arrives, so the
    // melody button appears later without a reload.
    val catalog by Sparks.catalog.collectAsState()
    // The effect is keyed on Unit, so it runs once per call site when it enters composition. The
    // null check skips the request once any earlier caller has filled the catalog.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        if (Sparks.catalog.value == null) Sparks.loadCatalog(ctx.rest)
    }
    // Returns null in three cases: the catalog has not loaded yet, the gift id is not in it, or
    // that entry has no audio.
    return catalog?.giftById?.get(giftId)?.audio
}

/**
 * Полка подарков на странице человека. Пустая полка чужого человека не рисуется.
 */
@Composable
fun SparksGiftShelf(
    rest: LorroliaRest,
    userId: String,
    isMe: Boolean,
    reloadKey: Int = 0,
) {
    // null means the first request has not finished yet. An empty list means it finished with no
    // gifts, or the request failed.
    var gifts by remember { mutableStateOf<List<SparksGiftUi>?>(null) }
    // Only the hide/show action increments this, and each increment is a key change that refetches
    // the shelf.
    var reload by remember { mutableIntStateOf(0) }
    // A non-null value opens the dialog. Dismissing it or pressing either button sets it back to
    // null.
    var selected by remember { mutableStateOf<SparksGiftUi?>(null) }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Перезагружаем при смене человека, после скрытия/показа подарка и по внешнему reloadKey.
    LaunchedEffect(userId, reload, reloadKey) {
        // The user id goes through urlPart before it is put into the path.
        val res = rest.get("sparks/users/${urlPart(userId)}/gifts")
        // A failed response becomes an empty list. So a stranger's shelf disappears, and the owner
        // sees the empty-shelf hint instead of an error.
        gifts = if (res.ok) {
            objects(res.json?.optJSONArray("gifts")).map(SparksGiftUi::from)
        } else emptyList()
    }
    // Nothing is drawn until the first response lands, so the shelf does not flash an empty state.
    val list = gifts ?: return
    if (list.isEmpty() && !isMe) return
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(LorroliaColors.Glass)
            .padding(14.dp),
    ) {
        // The count leaves out hidden gifts, but the grid still shows them at 0.4 alpha. With five
        // gifts, two of them hidden, the header reads 3 while five tiles are drawn.
        Text(
            "Подарки · ${list.count { !it.hidden }}",
            color = LorroliaColors.TextSecondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Only the owner can reach this branch, because an empty list for anyone else returned
        // earlier.
        if (list.isEmpty()) {
            Text(
                "Пока нет подарков. Их дарят друзья, а ещё они выпадают из кейсов и приходят за достижения.",
                color = LorroliaColors.TextSecondary,
                fontSize = 13.sp,
            )
        }
        // Сетка по 4 тайла в ряд.
        list.chunked(4).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // chunked(4) splits six gifts into rows of 4 and 2. The second row is then padded
                // with two empty weighted boxes.
                row.forEach { gift ->
                    Column(
                        Modifier
                            .weight(1f)
                            .alpha(if (gift.hidden) 0.4f else 1f)
                            .clip(RoundedCornerShape(12.dp))
                            .border(
                                1.dp,
                                Sparks.rarityColor(gift.rarity).copy(alpha = 0.45f),
                                RoundedCornerShape(12.dp),
                            )
                            .clickable { selected = gift }
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Tiles use a 48.dp picture, smaller than the 88.dp on the feed card and
                        // the 110.dp in the dialog.
                        SparksGiftPicture(gift.giftId, gift.icon, 48.dp)
                        Text(
                            gift.name,
                            color = LorroliaColors.TextPrimary,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        )
                    }
                }
                // Добиваем строку пустыми ячейками, чтобы последний тайл не растягивался на
                // всю строку (weight(1f) делит поровну — пустые ячейки держат сетку ровной).
                repeat(4 - row.size) { Box(Modifier.weight(1f)) }
            }
            // The gap follows every row, the last one included.
            Spacer(Modifier.height(8.dp))
        }
    }
    // Диалог с подарком. Владельцу — кнопка скрыть/показать подарок в профиле.
    selected?.let { gift ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = { selected = null }) { Text("Ок") }
            },
            dismissButton = if (isMe && gift.rowId != null) {
                {
                    // This button exists only for the owner and only when the gift has a rowId,
                    // which is the id used in the request path. The dialog closes before the
                    // request is sent, so there is no in-dialog loading state.
                    TextButton(onClick = {
                        selected = null
                        scope.launch {
                            // The body asks for the opposite of the current flag. A hidden gift
                            // sends {"hidden": false}.
                            val res = rest.post(
                                "sparks/gifts/${gift.rowId}/hidden",
                                JSONObject().put("hidden", !gift.hidden),
                            )
                            // On success the list is refetched rather than patched in place, so
                            // the tile alpha and the header count come from the server. On failure
                            // a short toast shows errorMessage and the list stays as it was.
                            if (res.ok) reload++ else Toast.makeText(ctx, res.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }) { Text(if (gift.hidden) "Показать в профиле" else "Скрыть из профиля") }
                }
            } else null,
            title = { Text(gift.name) },
            text = {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    SparksGiftPicture(gift.giftId, gift.icon, 110.dp)
                    Spacer(Modifier.height(6.dp))
                    // Same rarity and serial label format as on the feed card, at a slightly
                    // larger size.
                    Text(
                        Sparks.rarityTitle(gift.rarity) +
                            if (gift.serial != null) " · №${gift.serial}${gift.limit?.let { " из $it" } ?: ""}" else "",
                        color = Sparks.rarityColor(gift.rarity),
                        fontSize = 13.sp,
                    )
                    // The sender line is skipped when fromName is null.
                    gift.fromName?.let { Text("От: $it", color = LorroliaColors.TextPrimary, fontSize = 14.sp) }
                    // A null or blank sourceLabel draws nothing.
                    gift.sourceLabel?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = LorroliaColors.TextSecondary, fontSize = 13.sp)
                    }
                    // The quoted message follows the same blank rule as on the card.
                    if (gift.message.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "«${gift.message}»",
                            color = LorroliaColors.TextPrimary,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Мелодия подарка из общего каталога.
                    melodyOf(gift.giftId)?.let { melody ->
                        Spacer(Modifier.height(8.dp))
                        SparksMelodyButton(melody)
                    }
                    // Голосовое послание, как и на карточке в ленте.
                    gift.voicePath?.let { voice ->
                        Spacer(Modifier.height(8.dp))
                        SparksVoiceButton(voice, gift.voiceMs)
                    }
                }
            },
        )
    }
}
