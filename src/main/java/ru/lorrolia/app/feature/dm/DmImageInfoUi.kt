/*
 * Holds image info as label–value rows, and its toString reports only the number of rows.
 */
package ru.lorrolia.app.feature.dm

data class DmImageInfoUi(
    val rows: List<Pair<String, String>>,
) {
    override fun toString(): String = "DmImageInfoUi(rows=${rows.size})"
}
