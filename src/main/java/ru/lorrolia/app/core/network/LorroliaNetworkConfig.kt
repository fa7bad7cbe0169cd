package ru.lorrolia.app.core.network

object LorroliaNetworkConfig {
    const val BASE_URL = "https://app.example/"

    /**
     * The system property `lorrolia.server` (for example `http://127.0.0.1:8080`) points every host of the app
     * at one server on this machine, keeping the path; unset, [given] stays as it is.
     */
    fun url(given: String): String {
        val server = System.getProperty("lorrolia.server")?.trimEnd('/') ?: return given
        return given.replace(Regex("^https?://[^/]+"), server)
    }
}
