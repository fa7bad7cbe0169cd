package ru.lorrolia.app.app.navigation

import kotlinx.coroutines.CoroutineScope

/** Effect block that reports an invalid session to the caller. */
private fun invokeSessionInvalid(onSessionInvalid: () -> Unit): suspend CoroutineScope.() -> Unit =
    { onSessionInvalid() }
