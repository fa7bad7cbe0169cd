package ru.lorrolia.app.feature.advanced.voice

private suspend fun toggleWebcamEmpty() {}
