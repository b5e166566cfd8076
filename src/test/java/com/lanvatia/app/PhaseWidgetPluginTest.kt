package com.lanvatia.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PhaseWidgetPluginTest : BridgeTest() {

    @Test
    fun updateDrawsTheStateOnEveryWidgetAndClearEmptiesIt() {
        val widgets = shadowOf(AppWidgetManager.getInstance(activity))
        val id = widgets.createWidget(PhaseWidgetProvider::class.java, R.layout.phase_widget)
        val prefs = activity.getSharedPreferences("lanvatia_widget", Context.MODE_PRIVATE)
        fun shows(viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId).text.toString()

        call("PhaseWidget", "update", JSONObject().put("title", "Luteal").put("text", "Day 3"))
        assertEquals("Luteal", JSONObject(prefs.getString("state", null)!!).getString("title"))
        assertEquals("Luteal", shows(R.id.phase_title))
        assertEquals("Day 3", shows(R.id.phase_text))

        call("PhaseWidget", "clear")
        assertNull(prefs.getString("state", null))
        assertEquals("", shows(R.id.phase_title))
        assertEquals("", shows(R.id.phase_text))
    }
}
