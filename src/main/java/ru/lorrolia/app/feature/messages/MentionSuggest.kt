package ru.lorrolia.app.feature.messages

import java.net.URLEncoder

import ru.lorrolia.app.LorroliaApplication

/**
 * @-упоминания: префикс после @ в конце ввода, подбор участников и вставка @token+пробел.
 * Пустой префикс (голый @) тоже даёт саджест.
 */
object MentionSuggest {

  /**
   * Token example: premium name " Ann  Lee " gives "Ann_Lee"; otherwise the userId.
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
    val m = tail.find(text) ?: return null
    val p = m.groupValues[2].lowercase()
    return p
  }

  // Вставка @token + пробел на место @префикса.
  fun insert(text: String, m: Member): String {
    val mt = tail.find(text) ?: return text
    // Start after the leading space so it stays. E.g. for "hi @al" the match " @al" starts at 2,
    // at=3, and the result is "hi @token ".
    val at = mt.range.first + mt.groupValues[1].length
    return text.substring(0, at) + "@" + m.token + " "
  }

  // Совпадение — по токену и по display name.
  // Ранг: 3 prefix, 2 id, 1 substring, 0 нет.
  fun rank(m: Member, q: String): Int {
    // Empty query ranks everyone 1, so pick keeps all members in list order, since the sort is
    // stable.
    if (q.isEmpty()) return 1                      // bare @ → по порядку
    val tok = m.token.lowercase(); val nm = m.name.lowercase()
    return when {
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
    if (c != null && System.currentTimeMillis() - c.first < 60_000) return c.second
    val j = app.rest.get("group-chats/" + URLEncoder.encode(chatId, "UTF-8") + "/members").json
    // With no members array, return the cached list whatever its age, without refreshing its
    // timestamp.
    val arr = j?.optJSONArray("members") ?: return cache[chatId]?.second ?: emptyList()
    val list = ArrayList<Member>()
    for (i in 0 until arr.length()) {
      val m = arr.optJSONObject(i) ?: continue
      if (m.optBoolean("banned") || m.optBoolean("removed")) continue
      val uid = m.optString("userId"); if (uid.isBlank() || uid == meId) continue
      // optString yields "null" for a JSON null, so that also falls back to the userId.
      val disp = m.optString("displayId").let { if (it.isBlank() || it == "null") uid else it }
      list.add(Member(uid, disp, m.optBoolean("isPremium")))
    }
    cache[chatId] = System.currentTimeMillis() to list
    return list
  }

  private val cache = HashMap<String, Pair<Long, List<Member>>>()
}
