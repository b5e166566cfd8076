/*
 * Keeps the activity window's screen on, or lets it sleep again, at the JS layer's request. Both
 * public methods route to setKeepOn, which changes FLAG_KEEP_SCREEN_ON on the UI thread and
 * resolves the call only after the change.
 */
package com.lanvatia.app

import android.view.WindowManager
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Keeps the screen on by toggling FLAG_KEEP_SCREEN_ON on the Activity window.
 */
@CapacitorPlugin(name = "KeepAwake")
class KeepAwakePlugin : Plugin() {

    @PluginMethod
    fun keepAwake(call: PluginCall) = setKeepOn(true, call)

    @PluginMethod
    fun allowSleep(call: PluginCall) = setKeepOn(false, call)

    private fun setKeepOn(on: Boolean, call: PluginCall) {
        // Window flags are changed on the UI thread, and the flag keeps the screen on only while
        // this window is visible.
        activity.runOnUiThread {
            if (on) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            call.resolve()
        }
    }
}
