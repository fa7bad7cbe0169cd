package ru.lorrolia.app.core.network

/** A request answered with a non-2xx [status]. */
class RestException(val status: Int, message: String? = null) : Exception(message ?: "HTTP $status")

/** The requested ID exists but is locked (deleted and awaiting restore). */
class LockedException(message: String? = null) : Exception(message)
