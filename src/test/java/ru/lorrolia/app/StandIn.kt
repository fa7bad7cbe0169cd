package ru.lorrolia.app

import java.io.File
import java.security.Security
import org.robolectric.RobolectricTestRunner
import ru.lorrolia.stubs.android.AndroidKeyStoreStandIn

/**
 * Starts the stand-in backend of stubs/ (node stubs/server.js) once per test JVM, before the app's Application is
 * created, and points the app's hosts at it through the `lorrolia.server` system property. The e-mail codes it
 * prints are kept in system properties, which the runner's class loader and Robolectric's sandbox share.
 */
object StandIn {
    @Synchronized
    fun start(): String {
        System.getProperty("lorrolia.server")?.let { return it }
        val process = ProcessBuilder("node", File("stubs/server.js").absolutePath, "--port", "0").start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        Thread {
            process.errorStream.bufferedReader().forEachLine { line ->
                val parts = line.split(" ")
                if (parts.size == 3 && parts[0] == "CODE") System.setProperty("lorrolia.code.${parts[1]}", parts[2])
            }
        }.apply { isDaemon = true }.start()
        val first = process.inputStream.bufferedReader().readLine() ?: error("the stand-in did not start")
        val url = "http://127.0.0.1:" + first.removePrefix("LISTENING ").trim()
        System.setProperty("lorrolia.server", url)
        return url
    }

    val url: String get() = start()

    /** The last code the stand-in sent to [email], waiting a little for it. */
    fun codeFor(email: String): String {
        repeat(100) {
            System.getProperty("lorrolia.code.$email")?.let { return it }
            Thread.sleep(50)
        }
        error("no code for $email")
    }
}

/** Robolectric with the stand-in started before the app, and the stand-in for the Android Keystore (stubs/android). */
class StandInRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StandIn.start()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
    }
}
