package ru.lorrolia.app.feature.dialogs

import org.json.JSONArray
import org.json.JSONObject

/**
 * These strings must match the kinds saved in pins. A mismatch leaves saved pins matching no row.
 */
internal fun DialogListItem.pinKind(): String = when (kind) {
    DialogKind.Direct -> "dm"
    DialogKind.Group -> "groupchat"
    DialogKind.Channel -> "channel"
}

internal fun DialogListItem.toChatPin(): ChatPin =
    ChatPin(pinKind(), navigationId)

/** Позиция пина в списке или -1, если элемент не закреплён. */
internal fun List<ChatPin>.indexOfPin(item: DialogListItem): Int =
    indexOfFirst { it.matches(item) }

/**
 * Закреплённые сверху: сначала строки с [DialogListItem.pinnedFirst], затем
 * пины клиента в порядке массива, затем остальные строки как пришли.
 * Сортировка стабильна — внутренний порядок каждой группы не трогаем.
 * Без пинов список возвращается как есть.
 */
internal fun List<DialogListItem>.withPinsOnTop(
    pins: List<ChatPin>,
): List<DialogListItem> {
    if (pins.isEmpty()) return this
    return sortedWith(
        compareBy<DialogListItem> {
            // Key -1 puts pinnedFirst rows above every pin and unpinned rows get pins.size. With
            // two pins, keys run -1, 0, 1, then 2 for the rest.
            if (it.pinnedFirst) -1 else pins.indexOfPin(it).let { i -> if (i >= 0) i else pins.size }
        },
    )
}

/** Пины из JSON-массива. null/битые записи пропускаются. */
internal fun JSONArray?.toChatPins(): List<ChatPin> {
    if (this == null) return emptyList()
    val out = ArrayList<ChatPin>()
    for (i in 0 until length()) {
        val obj = optJSONObject(i) ?: continue
        // optString returns an empty string for a missing key, so entries without the field are
        // skipped.
        val kind = obj.optString("kind").takeIf { it.isNotBlank() } ?: continue
        val id = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
        out.add(ChatPin(kind, id))
    }
    return out
}

/** Тело запроса с пинами: `{"pins": [{"kind": ..., "id": ...}, ...]}`. */
internal fun List<ChatPin>.toRequestBody(): JSONObject =
    JSONObject().put(
        "pins",
        JSONArray().apply {
            this@toRequestBody.forEach { pin ->
                put(JSONObject().put("kind", pin.kind).put("id", pin.id))
            }
        },
    )

/** Лимит закреплённых бесед. */
internal const val CHAT_PINS_MAX = 5
