/*
 * Starts the Capacitor bridge activity with six app plugins registered on it.
 */
package com.lanvatia.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(AppUpdaterPlugin::class.java)
        registerPlugin(BiometricPlugin::class.java)
        registerPlugin(GoogleSignInPlugin::class.java)
        registerPlugin(KeepAwakePlugin::class.java)
        registerPlugin(NursingTimerPlugin::class.java)
        registerPlugin(PhaseWidgetPlugin::class.java)
        // Plugins are registered first because super.onCreate builds the bridge from the plugins
        // registered so far. A plugin added afterwards would not be reachable from the web layer.
        super.onCreate(savedInstanceState)
    }
}
