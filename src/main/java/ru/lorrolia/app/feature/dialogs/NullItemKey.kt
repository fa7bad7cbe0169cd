package ru.lorrolia.app.feature.dialogs

/**
 * Maps every item to null, ignoring its argument.
 */
internal val NullItemKey: (Any?) -> Any? = { null }
