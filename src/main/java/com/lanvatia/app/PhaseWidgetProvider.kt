/*
 * Renders the home-screen phase widget from a JSON state string kept under "state" in the
 * "lanvatia_widget" preferences. The system calls onUpdate for the widget ids it asks about.
 * refreshAll lets app code redraw every placed instance after it changes the stored state. Both
 * paths end in draw, which rereads the preferences on each call.
 */
package com.lanvatia.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import org.json.JSONObject

/**
 * Home-screen widget that shows the phase state stored by [PhaseWidgetPlugin].
 */
class PhaseWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        draw(context, manager, appWidgetIds)
    }

    companion object {
        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            draw(context, manager, manager.getAppWidgetIds(ComponentName(context, PhaseWidgetProvider::class.java)))
        }

        private fun draw(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
            // With no stored state both texts are set to null, so the widget shows empty text. A
            // stored object that lacks a key gives "" through optString.
            val state = context.getSharedPreferences("lanvatia_widget", Context.MODE_PRIVATE)
                .getString("state", null)
                ?.let { JSONObject(it) }
            val views = RemoteViews(context.packageName, R.layout.phase_widget).apply {
                setTextViewText(R.id.phase_title, state?.optString("title"))
                setTextViewText(R.id.phase_text, state?.optString("text"))
            }
            manager.updateAppWidget(appWidgetIds, views)
        }
    }
}
