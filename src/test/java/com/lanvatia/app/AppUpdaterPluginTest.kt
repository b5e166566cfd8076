/*
 * Tests the AppUpdater plugin's downloadAndInstall call against a local HTTP server. One test
 * checks that a plain URL and a token-protected asset, whether redirected or served directly, all
 * put the same bytes in cache/updates/u.apk. It also checks that the first download opens the
 * package installer through the file provider. The other test checks the error messages for a
 * blank URL and for an HTTP failure.
 */
package com.lanvatia.app

import android.content.Intent
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppUpdaterPluginTest : BridgeTest() {
    private val apk = "APK bytes".toByteArray()

    /** The download server's stand-in: the APK, and an asset that, asked with the token, redirects to it or answers it at /asset/direct. */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val sendApk = { exchange: HttpExchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        createContext("/app.apk", sendApk)
        // The /asset context also matches /asset/direct by path prefix, so one handler answers
        // both paths. Without the bearer header either path gets a 401.
        createContext("/asset") { exchange ->
            val bearer = exchange.requestHeaders.getFirst("Authorization") == "Bearer s3cret"
            if (bearer && exchange.requestURI.path == "/asset/direct") return@createContext sendApk(exchange)
            if (bearer) exchange.responseHeaders.add("Location", url("/app.apk"))
            // A length of -1 sends the status with no body, and the exchange is closed by hand
            // because nothing was written to it.
            exchange.sendResponseHeaders(if (bearer) 302 else 401, -1)
            exchange.close()
        }
        start()
    }

    /**
     * The port is read from the bound server because the server was created on port 0, which lets
     * the system pick a free port.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Every call saves under the same file name, so each download overwrites u.apk.
     */
    private fun update(options: JSONObject) = call("AppUpdater", "downloadAndInstall", options.put("fileName", "u.apk"))

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun downloadsTheApkDirectlyOrWithTheTokenAndStartsTheInstaller() {
        // Here the result is read from the reply's data object, while the token loop below only
        // checks the reply's success flag.
        assertTrue(update(JSONObject().put("url", url("/app.apk"))).getJSONObject("data").getBoolean("ok"))
        assertArrayEquals(apk, File(activity.cacheDir, "updates/u.apk").readBytes())
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer receives a content URI from the app's file provider rather than a file
        // path, together with the APK MIME type.
        assertEquals("content://com.lanvatia.app.fileprovider/updates/u.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)

        for (asset in listOf("/asset", "/asset/direct")) {
            // Removing the earlier file makes the byte check prove that this asset was downloaded
            // again.
            File(activity.cacheDir, "updates/u.apk").delete()
            assertTrue(asset, update(JSONObject().put("url", url(asset)).put("token", "s3cret")).getBoolean("success"))
            assertArrayEquals(apk, File(activity.cacheDir, "updates/u.apk").readBytes())
        }
    }

    @Test
    fun rejectsABlankUrlAndHttpFailures() {
        assertEquals("url is required", update(JSONObject().put("url", " ")).getJSONObject("error").getString("message"))
        // /missing matches no server context, so the server answers 404, and the plugin reports
        // that with the "Update failed: " prefix.
        val failed = update(JSONObject().put("url", url("/missing"))).getJSONObject("error").getString("message")
        assertTrue(failed, failed.startsWith("Update failed: "))
    }
}
