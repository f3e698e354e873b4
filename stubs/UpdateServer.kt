/*
 * Stand-in for the update server (updates.example) and the tunnel's local HTTP proxy
 * (127.0.0.1:10872), for the tests: it accepts CONNECT updates.example:443, speaks TLS with the
 * self-signed certificate in stubs/updates.p12 and serves the notices, the latest-version entry
 * and the APK that its caller gives it.
 */
package com.peltarex.peltarex

import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class UpdateServer(
    @Volatile var notices: List<JSONObject> = emptyList(),
    private val versionCode: Long = 0,
    private val apk: ByteArray? = null,
    private val sha256: String? = apk?.let { bytes ->
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    },
) : Closeable {
    private val password = "changeit".toCharArray()
    private val tls = SSLContext.getInstance("TLS").apply {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("stubs/updates.p12").use { keys.load(it, password) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, password)
        init(factory.keyManagers, null, null)
    }
    private val server = ServerSocket(10872, 50, InetAddress.getByName("127.0.0.1"))

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                try {
                    server.accept().use(::serve)
                } catch (e: Exception) { /* closed, or the client went away */ }
            }
        }
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) {
        // Any request other than a CONNECT to updates.example:443, including one to another host,
        // gets no status line at all; the socket is simply closed.
        if (!head(socket.getInputStream()).startsWith("CONNECT updates.example:443 ")) return
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val tunnel = tls.socketFactory.createSocket(socket, "updates.example", 443, false) as SSLSocket
        tunnel.useClientMode = false
        // Only the path and query of the request line choose the answer; the method and headers
        // are never looked at, so any method gets the same body.
        val (status, body) = answer(URI(head(tunnel.inputStream).split(" ")[1]))
        tunnel.outputStream.write(
            "HTTP/1.1 $status\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body
        )
        tunnel.close()
    }

    /** Reads a request's line and headers, up to the blank line. */
    private fun head(input: InputStream): String {
        val text = StringBuilder()
        while (!text.endsWith("\r\n\r\n")) text.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        return text.toString()
    }

    private fun answer(uri: URI): Pair<String, ByteArray> {
        val json = when (uri.path) {
            "/api/app/notices" -> {
                val after = Regex("after=(\\d+)").find(uri.query ?: "")?.groupValues?.get(1)?.toLong() ?: 0
                val ids = notices.sortedBy { it.getLong("id") }
                JSONObject().put("latest", ids.lastOrNull()?.getLong("id") ?: 0)
                    .put("items", JSONArray(ids.filter { it.getLong("id") > after }))
            }
            "/api/app/android/latest" -> JSONObject().put("versionCode", versionCode).apply {
                if (apk != null) put("sha256", sha256).put("apk_url", "https://updates.example/peltarex.apk")
            }
            "/peltarex.apk" -> return if (apk == null) "404 Not Found" to ByteArray(0) else "200 OK" to apk
            else -> return "404 Not Found" to ByteArray(0)
        }
        return "200 OK" to json.toString().toByteArray()
    }
}
