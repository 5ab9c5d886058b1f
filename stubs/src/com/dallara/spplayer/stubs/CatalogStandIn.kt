// Stand-in for the servers the app reads, which can't be had here: https://catalog.example (the
// catalog, covers, episode media, release info and APK) and https://notices.example (system
// notices). It serves the files of a data folder over HTTPS on 127.0.0.1, one sub-folder per host
// name: GET https://catalog.example/api/catalog is the file <data>/catalog.example/api/catalog.
// The names reach it through the JVM's hosts file (-Djdk.net.hosts.file=stubs/hosts) and its
// certificate through the trust store (-Djavax.net.ssl.trustStore), so the app's URLs stay as
// written. Settings (system properties): stub.data (the data folder, default stubs/data),
// stub.keystore (PKCS12 key store made by the build, password changeit), stub.port (default 443).
package com.dallara.spplayer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class CatalogStandIn(
    val dataDir: File = File(System.getProperty("stub.data", "stubs/data")),
    private val keyStore: File = File(System.getProperty("stub.keystore", "app/target/stub-key.p12")),
    private val port: Int = System.getProperty("stub.port", "443").toInt(),
) : AutoCloseable {
    private var server: HttpsServer? = null

    /** Paths asked for, in order, as "host/path". */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(): CatalogStandIn {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { exchange -> exchange.use { serve(it) } }
            start()
        }
        return this
    }

    private fun serve(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        requests += "$host$path"
        val root = File(dataDir, host).canonicalFile
        val file = File(root, path).canonicalFile
        if (exchange.requestMethod !in setOf("GET", "HEAD") || host.isBlank() ||
            !file.path.startsWith(root.path + File.separator) || !file.isFile
        ) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val length = file.length()
        // "Range: bytes=first-[last]", as a player sends when it seeks
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
        val first = range?.groupValues?.get(1)?.toLong() ?: 0L
        val last = range?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(length - 1) ?: (length - 1)
        if (first >= length && length > 0) {
            exchange.responseHeaders.add("Content-Range", "bytes */$length")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", contentType(file.name))
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        val count = (last - first + 1).coerceAtLeast(0L)
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $first-$last/$length")
        val status = if (range != null) 206 else 200
        // An empty file sends no body; with a Range header it still answers 206.
        if (exchange.requestMethod == "HEAD" || count == 0L) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, count)
        RandomAccessFile(file, "r").use { input ->
            input.seek(first)
            val buffer = ByteArray(64 * 1024)
            var left = count
            exchange.responseBody.use { out ->
                while (left > 0) {
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    left -= read
                }
            }
        }
    }

    private fun contentType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/json; charset=utf-8"
    }

    override fun close() {
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        server = null
    }

    companion object {
        /** Serves until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = CatalogStandIn().start()
            println("stand-in serving ${standIn.dataDir.absolutePath} on https://127.0.0.1:${standIn.port}")
            Thread.currentThread().join()
        }
    }
}
