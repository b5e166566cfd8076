package com.lanvatia.app

import android.content.pm.PackageInfo
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity and plays the web layer: posts messages to the bridge and reads its replies. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    lateinit var app: ActivityController<MainActivity>
    val activity: MainActivity get() = app.get()
    private var callbackId = 0

    @Before
    fun startApp() {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "137.0" },
        )
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Posts a call to the bridge and returns its callback id without waiting. */
    fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val id = (++callbackId).toString()
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString(),
        )
        return id
    }

    /** Idles the main looper until [get] answers, while the plugin thread runs. */
    fun <T> await(what: String, get: () -> T?): T {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $what")
    }

    /** The bridge's reply to the call with [id], as `window.Capacitor.fromNative` hands it to the web layer. */
    fun reply(id: String): JSONObject = await("reply to call $id") {
        shadowOf(activity.bridge.webView).lastEvaluatedJavascript
            ?.takeIf { it.startsWith("window.Capacitor.fromNative(") }
            ?.let { JSONObject(it.substringAfter('(').substringBeforeLast(')')) }
            ?.takeIf { it.getString("callbackId") == id }
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
        reply(send(pluginId, methodName, options))
}
