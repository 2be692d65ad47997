/*
 * Stand-ins for the two servers the app talks to, which can't be had here. One HTTPS server on
 * 127.0.0.1:443 answers for both names (the JVM's hosts file sends them here, its trust store
 * holds this server's certificate; stubs/setup.sh makes both):
 *  - downloads.example, the update host: serves the files of the folder named by the system
 *    property stubs.updates.dir (aegis-latest.json and the APK), 404 for anything else;
 *  - licence.example, the licence server: always refuses. The trial has expired, every key is
 *    invalid and every stored licence is revoked.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubHosts {
    const val UPDATES_DIR = "stubs.updates.dir"
    private const val RUNNING = "stubs.running"

    /** Starts the server once per JVM, whichever class loader asks. */
    @Synchronized
    fun start() {
        if (System.getProperty(RUNNING) != null) return
        val keys = File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("keystore.p12")
        val pass = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-host").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            ex.requestBody.use { it.readBytes() }
            val path = ex.requestURI.path
            val (code, body) = if (ex.requestHeaders.getFirst("Host")?.substringBefore(':') == "licence.example") {
                ex.responseHeaders.add("Content-Type", "application/json")
                when (path) {
                    "/trial" -> 200 to """{"status":"expired"}"""
                    "/activate" -> 200 to """{"status":"invalid"}"""
                    "/verify" -> 200 to """{"status":"revoked"}"""
                    else -> 404 to ""
                }.let { it.first to it.second.toByteArray() }
            } else {
                val dir = File(System.getProperty(UPDATES_DIR, "."))
                val file = File(dir, path).canonicalFile
                if (file.isFile && file.path.startsWith(dir.canonicalPath + File.separator)) 200 to file.readBytes()
                else 404 to ByteArray(0)
            }
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty(RUNNING, "true")
    }
}
