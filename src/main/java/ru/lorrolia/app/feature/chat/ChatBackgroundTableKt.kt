/*
 * Builds the fixed catalog of chat backgrounds in three sections, plus a map that turns older
 * stored ids into current ones. ChatBackgrounds reads the map when it loads the saved id and when
 * it syncs from the user JSON, then looks up the result in the table by id. Every value in the
 * legacy map names an id that is in the table, so a migrated id always resolves. Only the
 * landscape entries are Premium, and only they set a negative alignY. For example, -0.6f anchors
 * the moon crop well toward the top through BiasAlignment(0f, alignY).
 */
@file:JvmName("ChatBackgroundTableKt")

package ru.lorrolia.app.feature.chat

import ru.lorrolia.app.R

/**
 * Entries are grouped by these exact strings. The system entry passes no section, so it keeps the
 * default and sits outside all three groups.
 */
private const val SEC_PATTERNS = "Узоры"
private const val SEC_ABSTRACT = "Абстракция"
/**
 * Every background in this section is flagged premium, so mayUse allows it only for a viewer whose
 * level is "premium" or "2".
 */
private const val SEC_LANDSCAPES = "Пейзажи"

/**
 * Catalog of chat backgrounds. The system entry has no picture and paints nothing.
 * `section` groups the entries, `alignY` anchors the crop in [ChatBackgroundPicture].
 */
val CHAT_BACKGROUND_TABLE: List<ChatBackground> = listOf(
    ChatBackground("system", "Системный", false, null),
    ChatBackground("pattern_chat", "Переписка", false, R.drawable.chatbg_pattern_chat, SEC_PATTERNS),
    ChatBackground("pattern_space", "Космос", false, R.drawable.chatbg_pattern_space, SEC_PATTERNS),
    ChatBackground("pattern_hex_blue", "Соты", false, R.drawable.chatbg_pattern_hex_blue, SEC_PATTERNS),
    ChatBackground("pattern_bokeh", "Глубина", false, R.drawable.chatbg_pattern_bokeh, SEC_PATTERNS),
    ChatBackground("abstract_teal_waves", "Бирюзовые волны", false, R.drawable.chatbg_abstract_teal_waves, SEC_ABSTRACT),
    ChatBackground("abstract_purple_waves", "Фиолетовые волны", false, R.drawable.chatbg_abstract_purple_waves, SEC_ABSTRACT),
    ChatBackground("abstract_crystal", "Кристалл", false, R.drawable.chatbg_abstract_crystal, SEC_ABSTRACT),
    ChatBackground("abstract_hex_green", "Матрица", false, R.drawable.chatbg_abstract_hex_green, SEC_ABSTRACT),
    ChatBackground("landscape_moon", "Лунная ночь", true, R.drawable.chatbg_landscape_moon, SEC_LANDSCAPES, -0.6f),
    ChatBackground("landscape_sakura", "Сакура", true, R.drawable.chatbg_landscape_sakura, SEC_LANDSCAPES, -0.2f),
    ChatBackground("landscape_aurora", "Северное сияние", true, R.drawable.chatbg_landscape_aurora, SEC_LANDSCAPES, -0.3f),
)

/** Old background ids → the current background that replaces them. */
val CHAT_BACKGROUND_LEGACY: Map<String, String> = mapOf(
    "system" to "system",
    "purple_magic" to "abstract_purple_waves",
    "fantasy" to "abstract_purple_waves",
    "space" to "pattern_space",
    "night_city" to "landscape_sakura",
    "tech" to "abstract_hex_green",
    "clouds" to "pattern_bokeh",
    "sea" to "abstract_teal_waves",
    "leaves" to "abstract_teal_waves",
    "sunset" to "pattern_bokeh",
    "neon" to "abstract_teal_waves",
    "minimal" to "pattern_chat",
    "retro" to "pattern_space",
    "dragon_fire" to "abstract_crystal",
    "minimal_silk" to "pattern_chat",
    "minimal_stardust" to "pattern_space",
    "neon_pulse" to "abstract_teal_waves",
    "fantasy_glyph" to "abstract_purple_waves",
    "abstract_flow" to "abstract_teal_waves",
    "abstract_dusk" to "pattern_bokeh",
    "premium_minimal_luxe" to "abstract_crystal",
    "premium_neon_storm" to "abstract_hex_green",
    "premium_fantasy_dragon" to "abstract_purple_waves",
    "premium_abstract_orbit" to "pattern_hex_blue",
    "seasonal_frost" to "landscape_aurora",
    "seasonal_bloom" to "landscape_sakura",
    "limited_aurora" to "landscape_aurora",
    "limited_eclipse" to "landscape_moon",
    "premium_nebula" to "pattern_space",
    "premium_crystal" to "abstract_crystal",
)
