/*
 * Shows and clears a single ongoing notification that times a feed, and reports taps on it back to
 * JS. show builds the notification under one fixed ID, so each call replaces the last one, and
 * clear cancels it. Swiping it away fires NursingTimerDismissed, which stores the feed ID in
 * shared preferences, and show then refuses that feed ID. Tapping reopens MainActivity with
 * ACTION_OPEN, which handleOnNewIntent turns into an "open" event.
 */
package com.lanvatia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NursingTimer")
class NursingTimerPlugin : Plugin() {

    /** Opening the app straight from the notification hands the UI back to JS. */
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        // Only intents built by openIntent carry ACTION_OPEN; any other new intent passes through
        // unchanged.
        if (intent.action != ACTION_OPEN) return
        // Resetting the action means the same intent is not treated as a notification tap a second
        // time.
        intent.action = Intent.ACTION_MAIN
        // Passing true keeps the event for a listener that registers later.
        notifyListeners("open", JSObject(), true)
    }

    @PluginMethod
    fun show(call: PluginCall) {
        val feedId = call.getString("feedId")
            ?: return call.reject("feedId is required")
        val manager = NotificationManagerCompat.from(context)
        // Respect the OS switch; and a timer dismissed from the notification stays dismissed.
        if (!manager.areNotificationsEnabled() || feedId == dismissedFeed(context)) {
            call.resolve(JSObject().put("shown", false))
            return
        }
        ensureChannel()

        val side = call.getString("side")
        // The number may arrive as a long or as a double. The fallback reads a double and
        // truncates it, defaulting to 0.
        val elapsedMs = call.getLong("elapsedMs") ?: call.getDouble("elapsedMs", 0.0)!!.toLong()
        // The default of 7.2e6 ms is two hours, after which setTimeoutAfter removes the
        // notification.
        val timeoutMs = call.getLong("timeoutMs") ?: call.getDouble("timeoutMs", 7.2e6)!!.toLong()
        val pausedColour = 0xFF8A559A.toInt()
        // Any side other than "left" or "right", including null, gets the paused icon and colour.
        val icon =
            if (side == "left") R.drawable.ic_stat_nursing_left
            else if (side == "right") R.drawable.ic_stat_nursing_right
            else R.drawable.ic_stat_nursing_paused

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setColor(if (side == "left") 0xFF2F74B3.toInt() else if (side == "right") 0xFFB27D1C.toInt() else pausedColour)
            .setContentTitle(call.getString("title") ?: "Nursing")
            .setContentText(call.getString("text"))
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openIntent())
            .setDeleteIntent(dismissIntent(feedId))
            .setTimeoutAfter(timeoutMs)
            // Ask the system to promote this ongoing notification.
            .setRequestPromotedOngoing(true)

        // Any non-null side, even an unrecognised one, gets the chronometer.
        if (side != null) {
            // A running side counts up from when the feed started.
            notification
                .setWhen(System.currentTimeMillis() - elapsedMs)
                .setShowWhen(true)
                .setUsesChronometer(true)
        } else {
            // No side: show a short chip label instead of a timestamp.
            notification
                .setShowWhen(false)
                .setShortCriticalText(call.getString("chip"))
        }

        // NOTIFICATION_ID is fixed, so this replaces any earlier timer notification instead of
        // adding a second one.
        manager.notify(NOTIFICATION_ID, notification.build())
        call.resolve(JSObject().put("shown", true))
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        // The dismissed feed ID stays in preferences after this.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        call.resolve()
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26, and earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // An existing channel is left as it is, so the user's settings for it are kept and later
        // shows skip creating it again.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        // IMPORTANCE_LOW: no sound.
        NotificationChannel(CHANNEL_ID, "Feeding timer", NotificationManager.IMPORTANCE_LOW)
            .apply {
                description = "How long the feed you're timing has gone"
                setShowBadge(false)
            }
            .also { manager.createNotificationChannel(it) }
    }

    /**
     * SINGLE_TOP delivers the tap to a running MainActivity as a new intent, which reaches
     * handleOnNewIntent.
     */
    private fun openIntent(): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extra, so
     * the delete intent carries the feed ID from the latest show.
     */
    private fun dismissIntent(feedId: String): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, NursingTimerDismissed::class.java)
            .putExtra(EXTRA_FEED, feedId),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}

/** The notification's delete intent: a timer dismissed from the notification stays dismissed. */
class NursingTimerDismissed : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DISMISSED, intent.getStringExtra(EXTRA_FEED))
            .apply()
    }
}

/**
 * show reads this value, which is null until a notification has been dismissed.
 */
internal fun dismissedFeed(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DISMISSED, null)

/**
 * The receiver writes under PREFS and KEY_DISMISSED and dismissedFeed reads them back, so both
 * sides depend on these shared file-level values.
 */
private const val CHANNEL_ID = "feeding_timer"
private const val NOTIFICATION_ID = 4401
private const val ACTION_OPEN = "com.lanvatia.app.OPEN_FEEDING"
private const val EXTRA_FEED = "feedId"
private const val PREFS = "nursing_timer"
private const val KEY_DISMISSED = "dismissedFeed"
