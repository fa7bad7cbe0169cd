package ru.lorrolia.app

import java.io.File
import java.lang.reflect.Method
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.Security
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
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

    // The test and the runner share one Relay, so a test can cut the network the app was started on.
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquireClass(Relay::class.java.name).build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        if (method.getAnnotation(ThroughRelay::class.java) != null) Relay.start()
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        super.afterTest(method, bootstrappedMethod)
        Relay.cut()
    }
}

/** The app of this test starts with its hosts pointed at [Relay] instead of the stand-in itself. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ThroughRelay

/** A TCP relay in front of the stand-in; [cut] drops it and every connection through it, as a lost network would. */
object Relay {
    private var server: ServerSocket? = null
    private var target: String? = null
    private val open = CopyOnWriteArrayList<Socket>()

    @Synchronized
    fun start() {
        val to = URI(StandIn.url).also { target = StandIn.url }
        val relay = ServerSocket(0).also { server = it }
        System.setProperty("lorrolia.server", "http://127.0.0.1:${relay.localPort}")
        Thread {
            while (true) {
                val inbound = runCatching { relay.accept() }.getOrNull() ?: break
                val outbound = Socket(to.host, to.port)
                open += listOf(inbound, outbound)
                listOf(inbound to outbound, outbound to inbound).forEach { (from, into) ->
                    Thread { runCatching { from.getInputStream().copyTo(into.getOutputStream()) } }.apply { isDaemon = true }.start()
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Closes the relay; the test's own calls go straight to the stand-in again. */
    @Synchronized
    fun cut() {
        server?.close()
        open.forEach { it.close() }
        open.clear()
        target?.let { System.setProperty("lorrolia.server", it) }
        server = null
        target = null
    }
}
