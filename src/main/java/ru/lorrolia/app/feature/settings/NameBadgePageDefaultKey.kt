/*
 * Key function that ignores its badge and always returns null.
 */
package ru.lorrolia.app.feature.settings

import ru.lorrolia.app.feature.people.NameBadgeInfo

val NameBadgePageDefaultKey: (NameBadgeInfo) -> Nothing? = { null }
