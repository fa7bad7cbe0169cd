/*
 * Derives a numeric safety code from two users' device identity keys and keeps, per peer, the last
 * approved key set in shared preferences. devices fetches a user's keys. partFor hashes one side's
 * key set into six five-digit groups, and code joins both sides in an order set by comparing user
 * ids, so both phones show the same twelve groups. SafetyCodeDialog fetches both key lists, shows
 * the code and stores the peer's keys as seen. KeyChangedBar compares the peer's current keys with
 * that stored snapshot and warns when an unseen key appears.
 */
package ru.lorrolia.app.feature.e2ee

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.urlPart
import java.security.MessageDigest

/**
 * Safety-код для сверки ключей устройств участников "наружным" каналом.
 * Ключи берутся из `GET users/{id}/e2ee/devices`.
 */
object E2eeSafety {

  /**
   * Preferences file holding the approved key snapshots, one JSON array string per entry built by
   * key().
   */
  private const val PREFS = "lorrolia_e2ee_safety"

  /**
   * Публичные identity-ключи устройств пользователя (null — запрос не удался;
   * пустой список — устройств не видно).
   */
  suspend fun devices(rest: LorroliaRest, userId: String): List<String>? {
    val response = rest.get("users/${userId.urlPart()}/e2ee/devices")
    // A failed response maps to null so callers can tell a failed request apart from a user whose
    // device list is empty.
    if (!response.ok) return null
    val rows = response.json?.optJSONArray("devices").objects()
    // Rows whose identityPublicKey is missing or blank after trimming are dropped, so the result
    // can be empty even when the server returned rows; duplicates are kept here.
    return rows.mapNotNull {
      it.optString("identityPublicKey").trim().takeIf { key -> key.isNotEmpty() }
    }
  }

  /**
   * Часть кода для ОДНОЙ стороны: 1024 раунда SHA-256, затем шесть групп
   * по пять цифр из последовательных 5-байтовых блоков.
   */
  fun partFor(userId: String, keys: List<String>): List<String> {
    // digest(input) resets the instance after each call, so one instance serves all 1024 rounds.
    val digest = MessageDigest.getInstance("SHA-256")
    // Deduplicating and sorting makes the payload depend only on the set of keys, not on their
    // order or repeats; the user id ties the part to its owner.
    val payload = "lorrolia-safety-v1|$userId|" + keys.distinct().sorted().joinToString(",")
    var chain = payload.toByteArray(Charsets.UTF_8)
    // Each round hashes the previous 32-byte output; only the first 30 bytes of the final hash are
    // read below.
    repeat(1024) { chain = digest.digest(chain) }
    return List(6) { word ->
      var value = 0L
      // Five bytes are read big-endian into a value below 2^40, then reduced modulo 100000 and
      // zero-padded; e.g. bytes 00 00 00 01 00 give 256, shown as 00256.
      repeat(5) { value = value * 256L + (chain[word * 5 + it].toInt() and 0xff) }
      (value % 100_000L).toString().padStart(5, '0')
    }
  }

  /**
   * Полный код из частей двух участников — детерминированно на обоих
   * устройствах (стороны сортируются по userId).
   */
  fun code(myId: String, myKeys: List<String>, peerId: String, peerKeys: List<String>): List<String> {
    val mine = partFor(myId, myKeys)
    val theirs = partFor(peerId, peerKeys)
    // Both devices compute the same two parts, and ordering them by string comparison of the ids
    // puts the same part first on each side; equal ids take the else branch.
    return if (myId < peerId) mine + theirs else theirs + mine
  }

  // Ключ — по паре участников (self+peer), без conversationId, чтобы снимок
  // действовал на все чаты с этим человеком.
  private fun key(context: Context, peerId: String): String {
    // Including the signed-in user id keeps snapshots from different accounts on one device apart;
    // when the id cannot be read, the elvis supplies an empty string for that segment.
    val self = (context.applicationContext as? LorroliaApplication)?.signedInUserId ?: ""
    return "peer:$self:$peerId"
  }

  /** Последний одобренный снимок safety с этим участником (любой его чат). */
  fun seen(context: Context, peerId: String): List<String>? {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(context, peerId), null)
      ?: return null
    // Returns null both when nothing is stored and when the stored text does not parse as a JSON
    // array.
    return runCatching {
      val array = org.json.JSONArray(raw)
      List(array.length()) { index -> array.getString(index) }
    }.getOrNull()
  }

  fun remember(context: Context, peerId: String, keys: List<String>) {
    // Stored deduplicated and sorted, the same normalization KeyChangedBar applies before
    // comparing; apply writes asynchronously.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(key(context, peerId), org.json.JSONArray(keys.distinct().sorted()).toString())
      .apply()
  }
}

/**
 * Диалог «кода безопасности»: код считается из ключей устройств обеих сторон,
 * ключи собеседника при этом запоминаются как увиденные.
 */
@Composable
fun SafetyCodeDialog(rest: LorroliaRest, meUserId: String, peerId: String, peerName: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The effect below sets either text (a message) or code; while both are null the dialog shows
    // the placeholder.
    var text by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf<List<String>?>(null) }
    var counts by remember { mutableStateOf(0 to 0) }

    // Keyed on peerId only; checks run in order: failed fetch, then empty own list, then empty
    // peer list, and only then is a code computed.
    LaunchedEffect(peerId) {
        val mine = E2eeSafety.devices(rest, meUserId)
        val theirs = E2eeSafety.devices(rest, peerId)
        if (mine == null || theirs == null) {
            text = "Не удалось получить ключи. Проверьте связь и попробуйте ещё раз."
        } else if (mine.isEmpty()) {
            text = "На этом устройстве шифрование ещё не включено — откройте переписку с другом, оно включится само."
        } else if (theirs.isEmpty()) {
            text = "У собеседника шифрование ещё не включено: код появится, когда он откроет LORROLIA."
        } else {
            code = E2eeSafety.code(meUserId, mine, peerId, theirs)
            counts = mine.size to theirs.size
            // Storing the peer's keys here counts opening the dialog as approval, so KeyChangedBar
            // will not warn later about these same keys.
            E2eeSafety.remember(context, peerId, theirs)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Готово") }
        },
        dismissButton = code?.let { current ->
            {
                TextButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(current.joinToString(" ")))
                        Toast.makeText(context, "Код скопирован", Toast.LENGTH_SHORT).show()
                    },
                ) { Text("Скопировать") }
            }
        },
        title = { Text("Код безопасности") },
        text = {
            Column {
                val current = code
                if (current == null) {
                    Text(text ?: "Считаем…", color = LorroliaColors.TextSecondary)
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF0B1222), RoundedCornerShape(12.dp))
                            .border(1.dp, Color(0xFF2F3D5C), RoundedCornerShape(12.dp))
                            .padding(vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Код выводится тремя строками по четыре группы цифр
                        for (start in listOf(0, 4, 8)) {
                            Text(
                                text = current.subList(start, start + 4).joinToString("  "),
                                color = LorroliaColors.TextPrimary,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "Сравните эти цифры с теми, что видит $peerName у себя, — лично или во время звонка. Если они совпадают, вашу переписку никто не перехватывает.",
                        color = LorroliaColors.TextPrimary,
                        fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The counts are the sizes of the fetched lists before deduplication.
                    Text(
                        text = "Код меняется, когда у кого-то из вас появляется новое устройство или LORROLIA переустановлен. Устройств: у вас ${counts.first}, у собеседника ${counts.second}.",
                        color = LorroliaColors.TextSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        },
    )
}

/** Предупреждение, когда у собеседника появились ключи устройств, которых мы ещё не видели. */
@Composable
fun KeyChangedBar(rest: LorroliaRest, peerId: String, onOpenCode: () -> Unit) {
    val context = LocalContext.current
    // Holds the unseen key set to warn about; it is remembered per peerId, so switching peers
    // starts with no warning.
    val fresh = remember(peerId) { mutableStateOf<List<String>?>(null) }

    LaunchedEffect(peerId) {
        // A failed request returns from the effect without touching state; the list is normalized
        // the same way stored snapshots are.
        val devices = E2eeSafety.devices(rest, peerId)?.distinct()?.sorted()
            ?: return@LaunchedEffect
        if (devices.isEmpty()) return@LaunchedEffect
        val seen = E2eeSafety.seen(context, peerId)
        // First sight of a peer stores the snapshot silently, and any key absent from the snapshot
        // raises the warning. Otherwise a size difference (keys removed) updates the snapshot
        // quietly. E.g. seen [A,B] with current [A] stores [A]; current [A,C] warns.
        when {
            seen == null -> E2eeSafety.remember(context, peerId, devices)
            devices.any { it !in seen } -> fresh.value = devices
            devices.size != seen.size -> E2eeSafety.remember(context, peerId, devices)
        }
    }

    // Nothing is drawn until the effect finds an unseen key.
    val newDevices = fresh.value ?: return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(Color(0xFF1D1A10), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFF6B5520), RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(
            text = "У собеседника новый ключ шифрования",
            color = Color(0xFFE7B04A),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "Так бывает, когда появилось новое устройство или LORROLIA переустановлен. Если вы этого не ждали — сверьте код безопасности.",
            color = LorroliaColors.TextPrimary,
            fontSize = 13.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons store the new set as approved and hide the bar; only this one also
            // opens the code.
            TextButton(
                onClick = {
                    E2eeSafety.remember(context, peerId, newDevices)
                    fresh.value = null
                    onOpenCode()
                },
            ) { Text("Сравнить код") }
            TextButton(
                onClick = {
                    E2eeSafety.remember(context, peerId, newDevices)
                    fresh.value = null
                },
            ) { Text("Понятно") }
        }
    }
}
