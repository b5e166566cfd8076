/*
 * Tests the Biometric plugin through Robolectric's biometric shadows. isAvailable is checked three
 * ways: with an unusable sensor, with a usable one and no feature flags, and with only the
 * fingerprint feature present. verify is checked with a prompt that succeeds and with one ended by
 * a user-cancel error.
 */
package com.lanvatia.app

import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class BiometricPluginTest : BridgeTest() {

    private fun sensor(usable: Boolean) = Shadow.extract<ShadowBiometricManager>(
        activity.getSystemService(BiometricManager::class.java),
    ).setCanAuthenticate(usable)

    /**
     * Joins availability and kind into one string, such as "true fingerprint", so each case needs
     * only one assertion.
     */
    private fun availability() = call("Biometric", "isAvailable").getJSONObject("data").let {
        "${it.getBoolean("available")} ${it.getString("kind")}"
    }

    /**
     * The call is sent without waiting because the plugin answers only after the prompt ends. The
     * prompt is awaited and its texts checked, then end settles it before the reply is read.
     */
    private fun verify(end: () -> Unit): Boolean {
        sensor(true)
        val id = send("Biometric", "verify")
        val prompt = await("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() }
        assertEquals("Unlock LanvaTia", prompt.title)
        assertEquals("Use PIN", prompt.negativeButtonText)
        end()
        return reply(id).getJSONObject("data").getBoolean("verified")
    }

    @Test
    fun isAvailableTellsTheKindOfSensor() {
        sensor(false)
        assertEquals("false none", availability())
        sensor(true)
        assertEquals("true biometric", availability())
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_FACE, false)
        // With fingerprint present and face absent, the kind becomes "fingerprint" instead of the
        // generic "biometric".
        assertEquals("true fingerprint", availability())
    }

    @Test
    fun verifyAnswersWhetherThePromptSucceeded() {
        assertEquals(true, verify { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        // A user-cancelled error still answers with a data object holding verified false, not with
        // a rejected call.
        assertEquals(false, verify {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Use PIN")
        })
    }
}
