package ru.lorrolia.app.feature.channels

// ----- типы --------------------------------------------------------------

enum class ChannelMediaType { Photo, Video, File }
