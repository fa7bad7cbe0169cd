package ru.lorrolia.app.feature.people

/** Обложки тянутся с сервера: `assets/profile-covers/<file>`. */
data class ProfileCoverInfo(val key: String, val title: String, val file: String?)
