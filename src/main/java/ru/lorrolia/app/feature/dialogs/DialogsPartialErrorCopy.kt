package ru.lorrolia.app.feature.dialogs

/** Banner texts shown above the list when some sources failed to load. */
internal object DialogsPartialErrorCopy {
    private fun sourceName(source: DialogsSource): String = when (source) {
        DialogsSource.DIRECT -> "личные чаты"
        DialogsSource.GROUP -> "группы"
        DialogsSource.CHANNEL -> "каналы"
    }

    fun title(failed: Set<DialogsSource>): String =
        if (failed.size >= DialogsSource.entries.size) {
            "Не удалось загрузить чаты"
        } else {
            // Names follow the enum order, so the text does not depend on the set's order.
            "Не удалось загрузить: " +
                DialogsSource.entries.filter { it in failed }.joinToString(", ") { sourceName(it) }
        }

    fun subtitle(
        failed: Set<DialogsSource>,
        someSourceSucceeded: Boolean,
        allConnectivityFailure: Boolean,
    ): String = when {
        allConnectivityFailure -> "Нет соединения с сервером. Показаны сохранённые чаты."
        someSourceSucceeded -> "Остальные чаты загружены. Потяните список вниз, чтобы повторить."
        failed.isEmpty() -> ""
        else -> "Показаны сохранённые чаты. Потяните список вниз, чтобы повторить."
    }
}
