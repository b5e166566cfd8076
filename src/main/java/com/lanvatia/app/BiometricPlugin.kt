/*
 * Reports whether weak-class biometrics can be used, and shows a biometric prompt that resolves
 * with whether the user verified. isAvailable only queries BiometricManager and package features,
 * while verify builds a BiometricPrompt on the UI thread and resolves from its callback. Neither
 * method rejects, so failures reach JS as false values.
 */
package com.lanvatia.app

import android.content.pm.PackageManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Native biometric check; reports availability and whether the user verified.
 */
@CapacitorPlugin(name = "Biometric")
class BiometricPlugin : Plugin() {

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val mgr = BiometricManager.from(context)
        // BIOMETRIC_WEAK is the same authenticator class that verify allows, so available here
        // means the prompt can run.
        val status = mgr.canAuthenticate(BIOMETRIC_WEAK)
        val available =
            status == BiometricManager.BIOMETRIC_SUCCESS
        // A device counts as fingerprint only when it has a fingerprint feature and no face
        // feature. For example, a device with both features gives "biometric".
        val hasFingerprint = context.packageManager.hasSystemFeature(
            PackageManager.FEATURE_FINGERPRINT,
        ) && !context.packageManager.hasSystemFeature(
            PackageManager.FEATURE_FACE,
        )
        // Order matters: when biometrics are unavailable the result is always "none", even if a
        // fingerprint sensor exists.
        val kind = when {
            !available -> "none"
            hasFingerprint -> "fingerprint"
            else -> "biometric"
        }
        call.resolve(
            JSObject()
                .put("available", available)
                .put("kind", kind)
        )
    }

    @PluginMethod
    fun verify(call: PluginCall) {
        val activity = activity
        if (activity == null) {
            // Without an attached activity no prompt can be shown, so the result is unverified
            // rather than an error.
            call.resolve(JSObject().put("verified", false))
            return
        }
        activity.runOnUiThread {
            val executor = ContextCompat.getMainExecutor(context)
            // onAuthenticationFailed is not overridden, so a single rejected attempt leaves the
            // prompt open and the call pending. The call resolves only on success or on a terminal
            // error.
            val prompt = BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        call.resolve(JSObject().put("verified", true))
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // Cancellation and the "Use PIN" negative button both arrive here as
                        // errors, so JS sees verified false and can fall back to a PIN.
                        call.resolve(JSObject().put("verified", false))
                    }
                },
            )
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(
                    call.getString("title") ?: "Unlock LanvaTia",
                )
                .setNegativeButtonText("Use PIN")
                .setAllowedAuthenticators(BIOMETRIC_WEAK)
                .build()
            prompt.authenticate(info)
        }
    }
}
