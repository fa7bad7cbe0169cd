/*
 * Detects an @-prefix at the end of the input, ranks the chat's members against it and shows up to
 * six matches under the field. MentionSuggestions runs query on each text change, fetches members
 * with load, filters them with pick and, on a click, replaces the tail with insert. query and
 * insert share the tail regex, so whenever query returns a prefix, insert rewrites exactly that
 * span. load keeps a per-chat cache in the object for the process lifetime.
 */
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

import java.net.URLEncoder
import java.util.Locale

import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * @-упоминания: префикс после @ в конце ввода, подбор участников и вставка @token+пробел.
 * Пустой префикс (голый @) тоже даёт саджест.
 */
object MentionSuggest {

  /**
   * Example: premium "Anna Maria" with userId "u1" gives token "Anna_Maria"; the same member
   * without premium gives "u1".
   */
  data class Member(val userId: String, val name: String, val premium: Boolean) {
    // ТОКЕН написания @…: ник Premium (без крайних пробелов), либо ID; пробелы→_.
    val token: String
      get() = if (premium && name.isNotBlank() && name != userId) name.trim().replace(Regex("\\s+"), "_") else userId
  }

  // Начало строки или пробел (группа 1), затем @ + префикс без пробелов и @ до 32 символов (группа 2) до конца ввода.
  private val tail = Regex("(^|\\s)@([^\\s@]{0,32})$")

  // Префикс для фильтрации, или null когда саджест должен быть закрыт. Только конец ввода.
  fun query(text: String): String? {
    // A null result means no match: "mail@x" fails because @ follows a non-space, and a prefix
    // over 32 characters also fails. A bare "hi @" matches with an empty prefix.
    val m = tail.find(text) ?: return null
    val p = m.groupValues[2].lowercase()
    return p
  }

  // Вставка @token + пробел на место @префикса.
  fun insert(text: String, m: Member): String {
    val mt = tail.find(text) ?: return text
    // The match begins at the leading whitespace, so adding group 1's length skips it. Example:
    // "hi @an" matches " @an" at 2, at = 3, giving "hi @Anna_Maria ".
    val at = mt.range.first + mt.groupValues[1].length
    return text.substring(0, at) + "@" + m.token + " "
  }

  // Совпадение — по токену и по display name.
  // Ранг: 3 prefix, 2 id, 1 substring, 0 нет.
  fun rank(m: Member, q: String): Int {
    // Returning 1 lets every member pass pick's filter, so the list keeps member order.
    if (q.isEmpty()) return 1                      // bare @ → по порядку
    val tok = m.token.lowercase(); val nm = m.name.lowercase()
    return when {
      // Example: q "an" against name "Anna" gives 3. Rank 2 only arises when the token is a
      // premium name and the userId alone starts with q.
      tok.startsWith(q) || nm.startsWith(q) -> 3
      m.userId.lowercase().startsWith(q) -> 2
      tok.contains(q) || nm.contains(q) -> 1
      else -> 0
    }
  }

  // До max (по умолчанию 6) совпадений: префикс > id > substring; при равном ранге — порядок участников.
  fun pick(members: List<Member>, q: String, max: Int = 6): List<Member> =
    members.map { it to rank(it, q) }.filter { it.second > 0 }
      .sortedByDescending { it.second }.take(max).map { it.first }

  // --- Участники групп (кэш 60с; без списка в ответе — последний кэш или пусто). ---
  suspend fun load(app: LorroliaApplication, chatId: String, meId: String): List<Member> {
    val c = cache[chatId]
    // A cached list younger than 60000 ms is returned without a request.
    if (c != null && System.currentTimeMillis() - c.first < 60_000) return c.second
    // chatId is URL-encoded so that characters such as "/" stay inside one path segment.
    val j = app.rest.get("group-chats/" + URLEncoder.encode(chatId, "UTF-8") + "/members").json
    // With no members array, the last cached list is returned whatever its age, and the cache is
    // left unchanged.
    val arr = j?.optJSONArray("members") ?: return cache[chatId]?.second ?: emptyList()
    val list = ArrayList<Member>()
    for (i in 0 until arr.length()) {
      val m = arr.optJSONObject(i) ?: continue
      if (m.optBoolean("banned") || m.optBoolean("removed")) continue
      val uid = m.optString("userId"); if (uid.isBlank() || uid == meId) continue
      // A blank displayId, or the literal text "null", falls back to the userId, so name is never
      // blank here.
      val disp = m.optString("displayId").let { if (it.isBlank() || it == "null") uid else it }
      list.add(Member(uid, disp, m.optBoolean("isPremium")))
    }
    cache[chatId] = System.currentTimeMillis() to list
    return list
  }

  /**
   * Keyed by chatId; each value pairs the fetch time in milliseconds with the member list.
   */
  private val cache = HashMap<String, Pair<Long, List<Member>>>()
}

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
    // The cast fails unless the application context is a LorroliaApplication.
    val app = LocalContext.current.applicationContext as LorroliaApplication
    // Keyed by chatId, so switching chats resets the list to empty until the new load finishes.
    var members by remember(chatId) { mutableStateOf(emptyList<MentionSuggest.Member>()) }
    // A null query returns before this point, which removes the effect. When the next @ appears,
    // load runs again and is answered from the cache within 60 s.
    LaunchedEffect(chatId) {
        members = MentionSuggest.load(app, chatId, meId)
    }
    val shown = remember(members, query) { MentionSuggest.pick(members, query) }
    // Nothing is drawn when no member ranks above 0.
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
                    // Avatar letter: the first character of name, upper-cased with Locale.ROOT.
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
                // The userId is shown only when the displayed name, and so the token, is the
                // premium name.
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
