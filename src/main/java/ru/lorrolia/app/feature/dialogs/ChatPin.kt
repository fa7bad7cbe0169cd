package ru.lorrolia.app.feature.dialogs

/**
 * Закреп беседы клиентом: пара kind (`dm|groupchat|channel`) + id.
 * Сверка с элементом идёт по (тип, id объекта) — см. [matches].
 */
data class ChatPin(
    val kind: String,
    val id: String,
) {
    /** Совпадает ли пара (kind, id) с этой строкой списка (тип беседы + id объекта). */
    fun matches(item: DialogListItem): Boolean =
        kind == item.pinKind() && id == item.navigationId
}
