package ru.lorrolia.app.feature.dialogs

/**
 * Элемент списка диалогов.
 *
 * - `navigationId` — id, по которому открывается беседа; по нему же
 *   сверяются пины клиента.
 * - `slug` — адрес канала; null, если его нет.
 * - `isAdvanced` — флаг с сервера.
 * - `membership` — статус участия в канале.
 */
data class DialogListItem(
    val stableKey: String,
    val kind: DialogKind,
    val navigationId: String,
    val title: String,
    val subtitle: String,
    val avatarKey: String?,
    val timestampIso: String?,
    val unreadCount: Int?,
    val isAdvanced: Boolean = false,
    val membership: String? = null,
    val slug: String? = null,
    /** Приватный канал. */
    val isPrivate: Boolean = false,
    /** Время для сортировки в миллисекундах; 0L, если его нет. */
    val sortAtMillis: Long = 0L,
    /** `true` — строка ставится выше пинов клиента (см. [withPinsOnTop]). */
    val pinnedFirst: Boolean = false,
)
