/*
 * Runs the optional callback if one is given and skips a null one.
 */
package ru.lorrolia.app.feature.advanced.voice

internal fun invokeLeaveThen(then: (() -> Unit)?) {
    then?.invoke()
}
