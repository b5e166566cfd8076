/*
 * Checks that MainActivity exposes all six plugins on the bridge and that the KeepAwake calls
 * toggle the window's keep-screen-on flag.
 */
package com.lanvatia.app

import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : BridgeTest() {

    @Test
    fun startsTheBridgeWithTheSixPlugins() {
        for (name in listOf("AppUpdater", "Biometric", "GoogleSignIn", "KeepAwake", "NursingTimer", "PhaseWidget")) {
            assertNotNull(name, activity.bridge.getPlugin(name))
        }
    }

    @Test
    fun keepAwakeSetsAndAllowSleepClearsTheFlag() {
        assertTrue(call("KeepAwake", "keepAwake").getBoolean("success"))
        // Masking with the flag tests only that bit, since the window may carry other flags.
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertTrue(call("KeepAwake", "allowSleep").getBoolean("success"))
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
    }
}
