/*
 * Enumerates three dialog sources: DIRECT, GROUP and CHANNEL.
 */
package ru.lorrolia.app.feature.dialogs

enum class DialogsSource { DIRECT, GROUP, CHANNEL }
