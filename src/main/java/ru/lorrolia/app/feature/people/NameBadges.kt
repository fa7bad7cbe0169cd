package ru.lorrolia.app.feature.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.R
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.ui.components.LorroliaPicture

object NameBadges {
    /** Дефолтный значок. */
    const val DEFAULT_BADGE = "crown"

    /**
     * Маленькая картинка рядом с цветным именем.
     * Картинка — R.drawable. (id, label, desc, picture[, note]).
     * Сезонные и «За заслуги» — с пояснением условия.
     */
    val catalog: List<NameBadgeInfo> = listOf(
        NameBadgeInfo("crown",  "Корона",          "Для всех с Premium", R.drawable.badge_crown),
        NameBadgeInfo("cat",    "Кот в короне",    "Для всех с Premium", R.drawable.badge_cat),
        NameBadgeInfo("zombie", "Зомби",           "Для всех с Premium", R.drawable.badge_zombie),
        NameBadgeInfo("ghost",  "Призрак",         "Для всех с Premium", R.drawable.badge_ghost),
        NameBadgeInfo("skull",  "Череп",           "Для всех с Premium", R.drawable.badge_skull),
        NameBadgeInfo("dragon", "Дракон",          "Для всех с Premium", R.drawable.badge_dragon),
        NameBadgeInfo("alien",  "Пришелец",        "Для всех с Premium", R.drawable.badge_alien),
        NameBadgeInfo("robot",  "Робот",           "Для всех с Premium", R.drawable.badge_robot),
        NameBadgeInfo("bolt",   "Молния",          "Для всех с Premium", R.drawable.badge_bolt),
        NameBadgeInfo("flame",  "Пламя",           "Для всех с Premium", R.drawable.badge_flame),
        NameBadgeInfo("diamond","Алмаз",           "Для всех с Premium", R.drawable.badge_diamond),
        NameBadgeInfo("pumpkin",   "Тыква",        "Сезонные", R.drawable.badge_pumpkin, "С 15 октября по 15 ноября"),
        NameBadgeInfo("blue-flame","Синее пламя",  "За заслуги", R.drawable.badge_blue_flame, "Серия 100 дней подряд"),
    )

    fun picture(id: String?): Int? = catalog.firstOrNull { it.id == id }?.picture

    // ── Ленивый пакет: собираем id людей с экрана и спрашиваем сервер ──────
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A null value means the user has no badge; a missing key means not loaded yet.
     */
    private val known = MutableStateFlow<Map<String, String?>>(emptyMap()) // userId → badge|null
    private val pending = LinkedHashSet<String>()
    private val asked = HashSet<String>()
    private var sending = false

    /**
     * Does not mark the id as asked, so a later request may still fetch and overwrite it.
     */
    fun remember(userId: String, badge: String?) { known.update { it + (userId to badge) } }

    fun request(rest: LorroliaRest, userId: String) {
        synchronized(pending) {
            // Each id is asked at most once per process unless a failed batch clears it again.
            if (!asked.add(userId)) return        // уже спрашивали
            pending.add(userId)
            // Only one delayed send is scheduled at a time; later ids join its pending set.
            if (sending) return
            sending = true
        }
        scope.launch {
            do {
            delay(150)                             // даём набраться пачке
            val batch: List<String>
            val more: Boolean
            // At most 200 ids go per request; leftover ids keep sending set and go in the next round,
            // otherwise clearing sending here lets the next new id start another delayed send while this one is in flight.
            synchronized(pending) { batch = pending.take(200); pending.removeAll(batch.toSet()); more = pending.isNotEmpty(); sending = more }
            val r = rest.get("name-badges?ids=${batch.joinToString(",")}")
            val map = r.json?.optJSONObject("badges")
            // On failure the batch is dropped from asked, so a later request call for those ids
            // retries.
            if (map != null) {
                // Ids missing from the reply or with a blank value are stored as null, so they are
                // not re-fetched.
                known.update { it + batch.associateWith { id -> map.optString(id).takeIf { v -> v.isNotBlank() } } }
            } else synchronized(pending) { asked.removeAll(batch.toSet()) } // не вышло — спросим ещё раз
            } while (more)
        }
    }

    /** Значок рядом с именем — только если он есть. Иначе ничего не рисуется. */
    @Composable
    fun Show(userId: String?, modifier: Modifier = Modifier, size: Dp = 16.dp) {
        val uid = userId?.trim().orEmpty()
        if (uid.isEmpty()) return
        val ctx = LocalContext.current
        val rest = (ctx.applicationContext as LorroliaApplication).rest
        LaunchedEffect(uid) { request(rest, uid) }
        val badge = known.collectAsState().value[uid]
        // Null badge or unknown id gives no picture, so nothing is drawn.
        val res = picture(badge) ?: return
        LorroliaPicture(res, size, modifier)
    }
}
