// Stand-in for the alerts server, which lies outside this project: a websocket endpoint at
// /api/v2 (ws on port 80 or the port given, wss on 443) that answers the app's registration from
// the device list in stubs/devices.txt, and sends an alert to every registered screen for each
// line typed on its stdin: `start <visual id>` or `end`.
package stubs

import com.google.gson.Gson
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.java_websocket.server.WebSocketServer

class AlertsServer(port: Int, ssl: SSLContext? = null) : WebSocketServer(InetSocketAddress(port)) {
    private val gson = Gson()
    private val registered = mutableSetOf<WebSocket>()
    private val devices = File("stubs/devices.txt").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split(",").map { it.trim() } }
        .associateBy { it[0].toInt() }

    init {
        isReuseAddr = true
        ssl?.let { setWebSocketFactory(DefaultSSLWebSocketServerFactory(it)) }
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (handshake.resourceDescriptor != "/api/v2") conn.close(1008, "No endpoint at ${handshake.resourceDescriptor}")
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val frame = gson.fromJson(message, Map::class.java)
        if (frame["action"] != "register") return
        val id = (frame["device_id"] as Number).toInt()
        val device = devices[id]
        val reply = if (device == null) {
            mapOf("action" to "register", "success" to false, "reason" to "Device $id is not known to this server")
        } else {
            synchronized(registered) { registered += conn }
            mapOf("action" to "register", "success" to true, "name" to device[1], "warning" to device.getOrNull(2))
        }
        conn.send(gson.toJson(reply))
    }

    /** Sends `start <visual id>` or `end` as an alert to every registered screen. */
    fun command(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val alert = when {
            words[0] == "start" && words.getOrNull(1)?.toIntOrNull() != null ->
                mapOf("action" to "alert", "status" to "started", "data" to mapOf("visual_id" to words[1].toInt()))
            words[0] == "end" -> mapOf("action" to "alert", "status" to "ended")
            else -> return println("Type `start <visual id>` or `end`.")
        }
        synchronized(registered) { registered.forEach { it.send(gson.toJson(alert)) } }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        synchronized(registered) { registered -= conn }
    }

    override fun onError(conn: WebSocket?, ex: Exception) = println("Alerts server: $ex")

    override fun onStart() = println("Alerts server listening on port $port")

    companion object {
        const val TRUST_STORE = "target/stub-trust.jks"

        /** Makes a key pair for localhost with the JDK's keytool, and a trust store for the app's run. */
        fun sslContext(): SSLContext {
            val keys = File("target/stub-keys.p12")
            val cert = File("target/stub.cer")
            listOf(keys, cert, File(TRUST_STORE)).forEach { it.delete() }
            keytool("-genkeypair", "-keystore", keys.path, "-alias", "stub", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30")
            keytool("-exportcert", "-keystore", keys.path, "-alias", "stub", "-file", cert.path)
            keytool("-importcert", "-noprompt", "-storetype", "JKS", "-keystore", TRUST_STORE, "-file", cert.path)
            val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD) } }
            val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(store, PASSWORD) }.keyManagers
            return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        }

        private val PASSWORD = "changeit".toCharArray()

        private fun keytool(vararg args: String) {
            val command = listOf(System.getProperty("java.home") + "/bin/keytool", *args, "-storepass", String(PASSWORD))
            check(ProcessBuilder(command).redirectErrorStream(true).start().waitFor() == 0) { "keytool failed: $command" }
        }
    }
}

fun main(args: Array<String>) {
    val servers = listOf(AlertsServer(args.getOrNull(0)?.toInt() ?: 80), AlertsServer(443, AlertsServer.sslContext()))
    servers.forEach { it.start() }
    generateSequence(::readLine).forEach { line -> servers.forEach { it.command(line) } }
    servers.forEach { it.stop() }
}
