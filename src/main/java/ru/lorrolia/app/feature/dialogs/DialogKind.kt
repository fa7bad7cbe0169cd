/*
 * Three conversation kinds; pinKind maps each to its pin string.
 */
package ru.lorrolia.app.feature.dialogs

sealed interface DialogKind {
    data object Direct : DialogKind
    data object Group : DialogKind
    data object Channel : DialogKind
}
