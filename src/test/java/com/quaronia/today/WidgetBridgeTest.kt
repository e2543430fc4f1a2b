/*
 * Checks the page's updateWidgetData call end to end. Each call goes through Home into Capacitor's
 * bridge. The test then reads the JSON stored in the preferences that WidgetDataState reads, and
 * the texts the placed widgets show. WorkManager is started before each test, since placing and
 * removing widgets waits on its work.
 */
package com.quaronia.today

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetBridgeTest {
    private val prefs get() = Home.app.getSharedPreferences("NiceTodayWidgetPrefs", 0)

    @Before
    fun startUp() = Home.startUp()

    @Test
    fun callsStoreAndRefreshThePlacedWidgets() {
        val activity = Home.launch()
        // With no widget placed the call still resolves.
        assertTrue(Home.callUpdate(activity, """{"score":10}""").contains("\"success\":true"))
        val today = Home.place(NiceTodayWidgetReceiver::class.java, 120, 120)
        val bio = Home.place(BiorhythmWidgetReceiver::class.java, 120, 120)
        for ((score, total) in listOf(86 to 72, 45 to 30)) {
            val json = """{"score":$score,"biorhythm":{"total":$total}}"""
            assertTrue(Home.callUpdate(activity, json).contains("\"success\":true"))
            // The stored text is the value string exactly as sent.
            assertEquals(json, prefs.getString("widget_data", null))
            // The second pair of numbers checks that a later call replaces what the first call
            // showed.
            assertTrue(Home.drive { Home.shown(today).first() == "$score" && Home.shown(bio).first() == "$total" })
        }
        Home.remove(today, bio)
    }

    @Test
    fun missingValueIsRejectedAndChangesNothing() {
        prefs.edit().putString("widget_data", """{"score":77}""").commit()
        val activity = Home.launch()
        val id = Home.place(NiceTodayWidgetReceiver::class.java, 120, 120)
        assertTrue(Home.callUpdate(activity, null).contains("\"success\":false,\"error\":{\"message\":\"Must provide value\"}"))
        Home.drive(seconds = 1)
        assertEquals("""{"score":77}""", prefs.getString("widget_data", null))
        // The score comes from the data stored before the rejected call.
        assertEquals(listOf("77", "综合运势"), Home.shown(id))
        Home.remove(id)
    }
}
