/*
 * Downloads an APK from a URL given by the JS layer and opens the system package installer on it.
 * downloadAndInstall checks its arguments, then on a background thread resolves the final URL,
 * writes the file under the app cache and launches the installer. The call resolves once the
 * installer activity has been started, not when installation finishes. With a token,
 * resolveDownloadUrl first asks for a redirect using Bearer auth, and downloadTo sends the token
 * only if that step left the URL unchanged. Any exception along the way rejects the call with its
 * message.
 */
package com.lanvatia.app

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

@CapacitorPlugin(name = "AppUpdater")
class AppUpdaterPlugin : Plugin() {

    @PluginMethod
    fun downloadAndInstall(call: PluginCall) {
        val url = call.getString("url")
        val token = call.getString("token")
        // fileName defaults to update.apk and is joined as given into the path under
        // cacheDir/updates.
        val fileName = call.getString("fileName") ?: "update.apk"
        if (url.isNullOrBlank()) {
            call.reject("url is required")
            return
        }

        // Network and file work run on a new thread so the plugin call does not block, and resolve
        // or reject is called from that thread.
        Thread {
            try {
                val downloadUrl = resolveDownloadUrl(url, token)
                val outFile = File(context.cacheDir, "updates/$fileName")
                // mkdirs creates cacheDir/updates on first use. Its result is ignored, so a
                // failure only shows up as an exception when the file is opened for writing.
                outFile.parentFile?.mkdirs()
                if (outFile.exists()) outFile.delete()

                // The token goes along only when downloadUrl equals url, for example when no token
                // was given or the asset request answered 200. After a redirect, the target URL is
                // fetched without an Authorization header.
                downloadTo(downloadUrl, outFile, token.takeIf { downloadUrl == url })
                launchInstaller(outFile)

                call.resolve(JSObject().put("ok", true))
            } catch (e: Exception) {
                call.reject("Update failed: ${e.message}", e)
            }
        }.start()
    }

    /**
     * With a token, requests the asset URL with Bearer auth and without following
     * redirects, and returns the redirect target. Without a token the URL is returned as is.
     */
    private fun resolveDownloadUrl(apiUrl: String, token: String?): String {
        if (token.isNullOrBlank()) return apiUrl

        val conn = URL(apiUrl).openConnection() as HttpURLConnection
        // Redirects are not followed, so that the Location header can be read here instead of the
        // body being fetched over this authenticated connection.
        conn.instanceFollowRedirects = false
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/octet-stream")
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
        conn.connectTimeout = 30_000
        conn.readTimeout = 30_000
        return try {
            val code = conn.responseCode
            // Any 3xx code, for example 302, yields its Location header value as the download URL.
            if (code in 300..399) {
                conn.getHeaderField("Location")
                    ?: throw IllegalStateException("Redirect missing Location header")
            } else if (code == HttpURLConnection.HTTP_OK) {
                // A 200 means the original URL is downloaded directly, with the token.
                apiUrl
            } else {
                throw IllegalStateException("GitHub asset request failed: HTTP $code")
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun downloadTo(url: String, outFile: File, token: String?) {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Here redirects are followed, so a URL that still redirects is fetched from its final
        // target.
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        if (!token.isNullOrBlank()) {
            conn.setRequestProperty("Accept", "application/octet-stream")
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        conn.connectTimeout = 30_000
        conn.readTimeout = 60_000
        try {
            val code = conn.responseCode
            // Only 2xx codes proceed. For example, a 404 throws before outFile is created.
            if (code !in 200..299) {
                throw IllegalStateException("APK download failed: HTTP $code")
            }
            conn.inputStream.use { input ->
                FileOutputStream(outFile).use { output ->
                    input.copyTo(output, bufferSize = 65_536)
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun launchInstaller(apk: File) {
        // The authority must match a FileProvider declared under this name in the manifest, whose
        // paths cover the cache file. Otherwise getUriForFile throws and the call rejects.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets startActivity work from a non-Activity context, and the read grant
            // lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
