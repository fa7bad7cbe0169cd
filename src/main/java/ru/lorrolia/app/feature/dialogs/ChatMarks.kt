package ru.lorrolia.app.feature.dialogs

/** Маркеры чата в строке списка: реакции и упоминания. */
internal data class ChatMarks(val reactions: Int, val mentions: Int) {
    /**
     * Negative counts are treated the same as zero, as no marks.
     */
    val isEmpty: Boolean get() = reactions <= 0 && mentions <= 0
}
