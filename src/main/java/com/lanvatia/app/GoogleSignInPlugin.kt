/*
 * Runs the Google account picker and returns the chosen account's ID token and profile fields to
 * JS. load registers an activity-result launcher once. signIn signs out any cached account, stores
 * the call in pendingCall and launches the picker. The launcher callback then takes pendingCall,
 * clears it and resolves or rejects, so pendingCall is the only state shared between the two
 * paths.
 */
package com.lanvatia.app

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

/**
 * Native Google account picker for Android.
 * Returns the idToken and basic profile fields to the JS layer.
 */
@CapacitorPlugin(name = "GoogleSignIn")
class GoogleSignInPlugin : Plugin() {

    /**
     * This holds at most one call. A signIn launched while another is pending replaces it, and
     * only the latest call is answered.
     */
    private var pendingCall: PluginCall? = null
    private lateinit var signInLauncher: ActivityResultLauncher<Intent>

    override fun load() {
        // Registration happens when the plugin loads, before any signIn can use the launcher.
        signInLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val call = pendingCall ?: return@registerForActivityResult
            pendingCall = null

            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // getResult throws ApiException on cancellation or failure, which the catch below
                // handles.
                val account = task.getResult(ApiException::class.java)
                call.resolve(
                    JSObject().apply {
                        put("idToken", account.idToken)
                        put("email", account.email)
                        put("displayName", account.displayName)
                        // Nullable fields, such as a missing photo, are put as null.
                        put("photoUrl", account.photoUrl?.toString())
                    }
                )
            } catch (e: ApiException) {
                // The ApiException status code becomes the reject code, as a string.
                call.reject("Google Sign-In failed", e.statusCode.toString(), e)
            }
        }
    }

    @PluginMethod
    fun signIn(call: PluginCall) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        val client = GoogleSignIn.getClient(activity, gso)
        // Sign out of any cached account before launching the picker.
        client.signOut().addOnCompleteListener {
            pendingCall = call
            signInLauncher.launch(client.signInIntent)
        }
    }
}
