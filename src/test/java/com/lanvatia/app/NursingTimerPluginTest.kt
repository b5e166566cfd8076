/*
 * Tests the NursingTimer plugin's ongoing notification through Robolectric's notification shadow.
 * It covers a running side shown with a chronometer and then cleared, and a paused feed with a
 * chip and no time. It also covers a missing feedId, notifications that are turned off, and a
 * dismissed feed that stays hidden while another feed can still show. Last, a tap on the
 * notification must reach an open listener through MainActivity.
 */
package com.lanvatia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NursingTimerPluginTest : BridgeTest() {
    private val manager get() = activity.getSystemService(NotificationManager::class.java)
    /**
     * Reads the notification posted under id 4401, or null once it is cancelled.
     */
    private val notification: Notification? get() = shadowOf(manager).getNotification(4401)

    private fun show(options: JSONObject) = call("NursingTimer", "show", options)

    private fun shown(feedId: String) = show(JSONObject().put("feedId", feedId))
        .getJSONObject("data").getBoolean("shown")

    @Test
    fun showsARunningSideWithAChronometerAndClearsIt() {
        // Taken before the call so the chronometer base can be bounded on both sides.
        val before = System.currentTimeMillis()
        val reply = show(JSONObject().put("feedId", "f1").put("side", "left").put("elapsedMs", 60_000))
        assertTrue(reply.getJSONObject("data").getBoolean("shown"))
        val shown = notification!!
        assertEquals("feeding_timer", shown.channelId)
        assertEquals(R.drawable.ic_stat_nursing_left, shown.smallIcon.resId)
        assertEquals(0xFF2F74B3.toInt(), shown.color)
        assertEquals("Nursing", shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // The base is set elapsedMs before the posting time, so the chronometer starts at one
        // minute. The posting moment lies between before and now, which gives this range shifted
        // back by 60000.
        assertTrue(shown.`when` in before - 60_000..System.currentTimeMillis() - 60_000)

        call("NursingTimer", "clear")
        assertNull(notification)
    }

    @Test
    fun showsAPausedFeedWithItsChipAndNoTime() {
        // Without a side, the paused icon and color are used, and the chip text becomes the short
        // critical text.
        show(JSONObject().put("feedId", "f1").put("chip", "Paused"))
        val shown = notification!!
        assertEquals(R.drawable.ic_stat_nursing_paused, shown.smallIcon.resId)
        assertEquals(0xFF8A559A.toInt(), shown.color)
        assertEquals("Paused", NotificationCompat.getShortCriticalText(shown))
        assertFalse(shown.extras.getBoolean(Notification.EXTRA_SHOW_WHEN))
    }

    @Test
    fun rejectsNoFeedAndAnswersNotShownWhenNotificationsAreOff() {
        assertEquals("feedId is required", show(JSONObject()).getJSONObject("error").getString("message"))
        shadowOf(manager).setNotificationsEnabled(false)
        // With notifications turned off, the call still succeeds but answers shown false.
        assertFalse(shown("f1"))
    }

    @Test
    fun aDismissedTimerStaysDismissed() {
        shown("a")
        // Firing the delete intent stands in for a swipe-away, and idling the main looper lets
        // whatever it triggers run before the next show.
        notification!!.deleteIntent.send()
        shadowOf(activity.mainLooper).idle()
        // The dismissed feed id is refused, while a different id shows again.
        assertFalse(shown("a"))
        assertTrue(shown("b"))
    }

    @Test
    fun tappingTheNotificationSendsTheOpenEvent() {
        shown("a")
        // The listener call is only sent here, because its reply arrives when the event fires.
        val listener = send("NursingTimer", "addListener", JSONObject().put("eventName", "open"))
        val tap: Intent = shadowOf(notification!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Delivering the tap as a new intent to the running activity makes the plugin emit open,
        // which answers the listener.
        app.newIntent(tap)
        assertTrue(reply(listener).getBoolean("success"))
    }
}
