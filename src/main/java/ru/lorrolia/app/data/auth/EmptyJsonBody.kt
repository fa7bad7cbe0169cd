package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

/** Пустое JSON-тело (`{}`). */
@Serializable
class EmptyJsonBody
