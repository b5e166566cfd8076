/*
 * Tests the GoogleSignIn plugin's signIn call by standing in for the Play services account picker.
 * signIn sends the call and waits until the plugin starts an activity for result. It then feeds
 * that intent a chosen result code and data and returns the bridge's reply. A picked account must
 * come back as four profile fields, and a cancelled picker as an error that carries a status code.
 */
package com.lanvatia.app

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.CommonStatusCodes
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GoogleSignInPluginTest : BridgeTest() {

    /** Signs in and plays the account picker of Play services: it returns [resultCode] and [data]. */
    private fun signIn(resultCode: Int, data: Intent?): JSONObject {
        val id = send("GoogleSignIn", "signIn")
        // Peeking leaves the started request in place, and receiveResult needs that same intent to
        // route the result back to the plugin.
        val picker = await("account picker") { shadowOf(activity).peekNextStartedActivityForResult() }
        shadowOf(activity).receiveResult(picker.intent, resultCode, data)
        return reply(id)
    }

    @Test
    fun answersThePickedAccount() {
        val account = GoogleSignInAccount.zab(
            JSONObject().put("id", "1").put("tokenId", "id-token").put("email", "ana@example.com")
                .put("displayName", "Ana").put("photoUrl", "https://example.com/ana.png")
                .put("expirationTime", "0").put("obfuscatedIdentifier", "o").put("grantedScopes", JSONArray())
                .toString(),
        )
        // The account travels in the "googleSignInAccount" extra of the result intent.
        val reply = signIn(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        // Only four fields reach the web layer, so the id, expiry and scopes are left out.
        // org.json escapes the slashes in the photo URL.
        assertEquals(
            """{"idToken":"id-token","email":"ana@example.com","displayName":"Ana","photoUrl":"https:\/\/example.com\/ana.png"}""",
            reply.getJSONObject("data").toString(),
        )
    }

    @Test
    fun rejectsACancelledPickerWithItsStatusCode() {
        val error = signIn(Activity.RESULT_CANCELED, null).getJSONObject("error")
        // With RESULT_CANCELED and no data, the reply's code is INTERNAL_ERROR.
        assertEquals("Google Sign-In failed", error.getString("message"))
        assertEquals(CommonStatusCodes.INTERNAL_ERROR.toString(), error.getString("code"))
    }
}
