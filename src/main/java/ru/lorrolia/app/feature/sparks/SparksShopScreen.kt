/*
 * The Sparks shop: gifts, cases, name styles and prefixes from the shared catalog
 * (sparks/catalog), in four tabs. Opened from a profile's «Подарить» it names the recipient of a
 * gift. The code has no balance or purchase route: a purchase is paid with money (billing), which
 * this client does not have, so every purchase here ends unpaid and nothing is bought.
 */
package ru.lorrolia.app.feature.sparks

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.ui.components.LorroliaChip
import ru.lorrolia.app.core.ui.components.LorroliaLoading
import ru.lorrolia.app.core.ui.components.LorroliaMessage
import ru.lorrolia.app.core.ui.components.LorroliaScreen

/**
 * Declaration order fixes each tab's ordinal. The title is the displayed text.
 */
private enum class ShopTab(val title: String) {
    /**
     * The chip row walks ShopTab.entries, so the order of these entries is the order of the chips.
     * Gifts, the first entry, is also the tab the screen opens on.
     */
    Gifts("Подарки"),
    Cases("Кейсы"),
    Styles("Стиль ника"),
    Prefixes("Префиксы"),
}

/** What the user asked to buy, shown in the confirmation dialog. */
private sealed interface ShopPick {
    /**
     * Only a GiftPick adds " для <recipient>" to the dialog title. Only a GiftPick can get the
     * signature field.
     */
    data class GiftPick(val gift: Sparks.Gift) : ShopPick
    data class CasePick(val case: Sparks.Case) : ShopPick
    /**
     * An option does not carry its parent's name. The title and rarity come from the enclosing
     * style or prefix, so the dialog can name what is being bought while the price comes from the
     * option.
     */
    data class OptionPick(val title: String, val rarity: String, val option: Sparks.Option) : ShopPick
}

/**
 * [userId] and [nickname] are the signed-in user's (the name style is previewed on the nickname);
 * [toUserId] and [toName] are the gift's recipient when the shop was opened from a profile, else
 * the gifts are for the user themself.
 */
@Composable
fun SparksShopScreen(
    rest: LorroliaRest,
    userId: String,
    nickname: String,
    toUserId: String?,
    toName: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The catalog is shared state from Sparks.catalog. It stays null until a load succeeds. A
    // catalog loaded earlier elsewhere shows at once.
    val catalog by Sparks.catalog.collectAsState()
    // Each increment changes the LaunchedEffect key below, which restarts the load. The retry
    // button uses this.
    var reload by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(ShopTab.Gifts) }
    var pick by remember { mutableStateOf<ShopPick?>(null) }

    // The effect runs on the first composition and again on every reload change. `failed` is
    // cleared before the attempt, so a retry shows the loading indicator again. A null result from
    // loadCatalog is treated as failure.
    LaunchedEffect(reload) {
        failed = false
        if (Sparks.loadCatalog(rest) == null) failed = true
    }

    LorroliaScreen(
        title = "Олики",
        onBack = onBack,
        subtitle = toName?.let { "Подарок для $it" },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ShopTab.entries.forEach { t -> LorroliaChip(t.title, tab == t, onClick = { tab = t }) }
        }
        // A local copy of the delegated state, so the null checks in the `when` smart-cast `c`.
        val c = catalog
        // A catalog that is present wins over `failed`. So a catalog loaded before stays on screen
        // even if this load fails. The error message only appears when there is nothing to show.
        when {
            c == null && failed -> LorroliaMessage("Не удалось загрузить магазин", onRetry = { reload++ })
            c == null -> LorroliaLoading()
            else -> LazyColumn(Modifier.fillMaxSize()) {
                when (tab) {
                    // Only gifts marked onSale are listed. The subtitle keeps only the non-null
                    // parts. A blank rarity title becomes null and is dropped. For example, a gift
                    // with limit 500 and no season reads "<rarity> · Тираж 500".
                    ShopTab.Gifts -> items(c.gifts.filter { it.onSale }) { g ->
                        ShopRow(
                            onClick = { pick = ShopPick.GiftPick(g) },
                            leading = { SparksGiftPicture(g.id, g.icon, 44.dp) },
                            title = g.name,
                            subtitle = listOfNotNull(
                                Sparks.rarityTitle(g.rarity).ifBlank { null },
                                g.limit?.let { "Тираж $it" },
                                g.seasonName,
                            ).joinToString(" · "),
                            rarity = g.rarity,
                            price = g.price,
                        )
                    }
                    // Every case is listed. Each drop's chance is a fraction shown as a whole
                    // percent. For example, a chance of 0.25 becomes "%.0f" of 25.0, which gives
                    // "25%".
                    ShopTab.Cases -> items(c.cases) { k ->
                        ShopRow(
                            onClick = { pick = ShopPick.CasePick(k) },
                            leading = { Text(k.icon, fontSize = 30.sp) },
                            title = k.name,
                            subtitle = k.drops.joinToString(", ") { d -> "${d.title} ${"%.0f".format(d.chance * 100)}%" },
                            rarity = null,
                            price = k.price,
                        )
                    }
                    // Each style adds one header item, then one row per option. The header
                    // previews the user's own nickname, with the style name in its rarity colour
                    // and the hint below.
                    ShopTab.Styles -> c.styles.forEach { s ->
                        item {
                            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                                SparksName(userId = userId, name = nickname, fontSize = 16.sp)
                                Text(s.name, color = Sparks.rarityColor(s.rarity), fontSize = 15.sp)
                                Text(s.hint, color = LorroliaColors.TextSecondary, fontSize = 12.sp)
                            }
                        }
                        // Option rows pass a null rarity, so their titles keep TextPrimary. The
                        // empty subtitle is hidden by ShopRow. The title is Sparks.duration of the
                        // option's days.
                        items(s.options) { o ->
                            ShopRow(
                                onClick = { pick = ShopPick.OptionPick(s.name, s.rarity, o) },
                                leading = {},
                                title = Sparks.duration(o.days),
                                subtitle = "",
                                rarity = null,
                                price = o.price,
                            )
                        }
                    }
                    // Prefixes get no header item. Each option row shows the prefix tag itself as
                    // its picture.
                    ShopTab.Prefixes -> c.prefixes.forEach { p ->
                        items(p.options) { o ->
                            ShopRow(
                                onClick = { pick = ShopPick.OptionPick(p.name, p.rarity, o) },
                                leading = { SparksPrefixTag(p.name, p.rarity, fontSize = 14.sp) },
                                title = Sparks.duration(o.days),
                                subtitle = "",
                                rarity = null,
                                price = o.price,
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed only while a pick is set. Dismissing it, cancelling or confirming
    // sets pick back to null, which closes it.
    pick?.let { current ->
        var signature by remember(current) { mutableStateOf("") }
        // When there is no catalog the limit falls back to 120 characters.
        val messageMax = catalog?.messageMax ?: 120
        AlertDialog(
            onDismissRequest = { pick = null },
            title = {
                Text(
                    when (current) {
                        is ShopPick.GiftPick -> current.gift.name + (toName?.let { " для $it" } ?: "")
                        is ShopPick.CasePick -> current.case.name
                        is ShopPick.OptionPick -> current.title
                    },
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The price is taken from whichever item the pick wraps.
                    val price = when (current) {
                        is ShopPick.GiftPick -> current.gift.price
                        is ShopPick.CasePick -> current.case.price
                        is ShopPick.OptionPick -> current.option.price
                    }
                    SparksAmount(price)
                    // The signature field appears only for a gift to another user, that is, when
                    // the shop was opened with toUserId. Input is cut to messageMax. With 120,
                    // pasting 150 characters keeps the first 120.
                    if (current is ShopPick.GiftPick && toUserId != null) {
                        OutlinedTextField(
                            value = signature,
                            onValueChange = { signature = it.take(messageMax) },
                            label = { SignatureLabel() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pick = null
                    // A purchase is billing, and the client has no way to pay: it ends unpaid.
                    Toast.makeText(context, "Покупка не оплачена", Toast.LENGTH_SHORT).show()
                }) {
                    // The confirm label depends on the kind of pick. Every kind still ends at the
                    // same toast.
                    when (current) {
                        is ShopPick.GiftPick -> GiftLabel()
                        is ShopPick.CasePick -> OpenButtonLabel()
                        is ShopPick.OptionPick -> Text("Купить")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { pick = null }) {
                    // Gifts and other picks use different cancel composables with the same text.
                    if (current is ShopPick.GiftPick) CancelButtonLabel() else CancelLabel()
                }
            },
        )
    }
}

/** One shop item: a picture, its name and details in its rarity colour, and the price. */
@Composable
private fun ShopRow(
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
    title: String,
    subtitle: String,
    rarity: String?,
    price: Int,
) {
    // The whole padded row is the click target. The row's onClick only sets the pick; the purchase
    // decision happens in the dialog.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left over, which pushes the price to the
        // row's end.
        Column(Modifier.weight(1f)) {
            // The title uses the rarity colour when a rarity is given and TextPrimary otherwise.
            // Cases and options pass null.
            Text(title, color = rarity?.let { Sparks.rarityColor(it) } ?: LorroliaColors.TextPrimary, fontSize = 15.sp)
            // A blank subtitle draws nothing, so option rows stay a single line.
            if (subtitle.isNotBlank()) Text(subtitle, color = LorroliaColors.TextSecondary, fontSize = 12.sp)
        }
        SparksAmount(price)
    }
}

/**
 * OpenLabel and OpenButtonLabel show identical text, as do the two cancel labels. Editing one does
 * not change its twin.
 */
@Composable
private fun RowScope.OpenLabel() = Text("Открыть")

/**
 * The RowScope receiver means this can only be called inside a row scope, such as a TextButton's
 * content.
 */
@Composable
private fun RowScope.CancelLabel() = Text("Отмена")

/**
 * No RowScope receiver, so it works outside rows.
 */
@Composable
private fun PrizeLabel() = Text("Ваш приз")

@Composable
private fun RowScope.OpenButtonLabel() = Text("Открыть")

/**
 * The confirm label for a gift pick.
 */
@Composable
private fun RowScope.GiftLabel() = Text("Подарить")

@Composable
private fun RowScope.CancelButtonLabel() = Text("Отмена")

@Composable
private fun RowScope.OkLabel() = Text("Отлично")

/**
 * No RowScope receiver, because it is composed as an OutlinedTextField label rather than inside a
 * button.
 */
@Composable
private fun SignatureLabel() = Text("Подпись (необязательно)")
