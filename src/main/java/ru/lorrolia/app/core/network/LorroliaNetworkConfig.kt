package ru.lorrolia.app.core.network

object LorroliaNetworkConfig {
    const val BASE_URL = "https://app.example/"
}
