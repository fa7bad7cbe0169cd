package ru.lorrolia.app.feature.sparks

/**
 * Declaration order fixes each tab's ordinal. The title is the displayed text.
 */
private enum class ShopTab(val title: String) {
    Gifts("Подарки"),
    Cases("Кейсы"),
    Styles("Стиль ника"),
    Prefixes("Префиксы"),
}
