package com.lanvatia.app

import android.content.Context
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Bridges the JS-side phase state to the home-screen widget: the state is
 * persisted and the widget provider is refreshed.
 */
@CapacitorPlugin(name = "PhaseWidget")
class PhaseWidgetPlugin : Plugin() {

    @PluginMethod
    fun update(call: PluginCall) {
        context.getSharedPreferences("lanvatia_widget", Context.MODE_PRIVATE)
            .edit()
            .putString("state", call.data.toString())
            .apply()
        PhaseWidgetProvider.refreshAll(context)
        call.resolve()
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        context.getSharedPreferences("lanvatia_widget", Context.MODE_PRIVATE)
            .edit()
            .remove("state")
            .apply()
        PhaseWidgetProvider.refreshAll(context)
        call.resolve()
    }
}
