/*
 * Tests that PhaseWidget update stores the phase state in preferences and redraws placed widgets.
 * It also checks that a widget placed afterwards draws the same state, and that clear removes the
 * state and empties the texts.
 */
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
    fun updateAndTheSystemDrawTheStateOnEveryWidgetAndClearEmptiesIt() {
        val widgets = shadowOf(AppWidgetManager.getInstance(activity))
        val id = widgets.createWidget(PhaseWidgetProvider::class.java, R.layout.phase_widget)
        val prefs = activity.getSharedPreferences("lanvatia_widget", Context.MODE_PRIVATE)
        // Reads the text that a widget's rendered view shows for a view id, defaulting to the
        // first widget.
        fun shows(viewId: Int, widget: Int = id) = widgets.getViewFor(widget).findViewById<TextView>(viewId).text.toString()

        call("PhaseWidget", "update", JSONObject().put("title", "Luteal").put("text", "Day 3"))
        assertEquals("Luteal", JSONObject(prefs.getString("state", null)!!).getString("title"))
        assertEquals("Luteal", shows(R.id.phase_title))
        assertEquals("Day 3", shows(R.id.phase_text))
        // A widget placed after the update gets no plugin call, so the provider's onUpdate draws
        // it from the stored state.
        val placedLater = widgets.createWidget(PhaseWidgetProvider::class.java, R.layout.phase_widget)
        assertEquals("Luteal", shows(R.id.phase_title, placedLater))

        call("PhaseWidget", "clear")
        assertNull(prefs.getString("state", null))
        // With the state removed, the provider sets null texts, which render as empty strings.
        assertEquals("", shows(R.id.phase_title))
        assertEquals("", shows(R.id.phase_text))
    }
}
