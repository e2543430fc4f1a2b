/*
 * Checks what the two Glance widgets show for stored JSON. Each case writes the preferences that
 * WidgetDataState reads, then places the widget through Home at a wide 300x200 and a narrow
 * 120x120 size. Since the two sizes show different texts, each result is a pair of lists. Partial
 * or malformed JSON is expected to give zeros and empty lists. Colours are checked by composing
 * NiceTodayWidget directly with a state, without placing it, and taps check that both widgets
 * start MainActivity.
 */
package com.quaronia.today

import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val full = """{"score":86,"yi":["出行","会友","签约"],"ji":["动土"],"date":"12月16日","lunar":"冬月初七",
        "element":"木","biorhythm":{"total":72,"physical":80,"mental":65,"emotional":45,"spiritual":90}}"""
    /**
     * The wide biorhythm widget shows these texts first, whatever the data.
     */
    private val header = listOf("生物节律趋势", "今日指数")

    @Before
    fun startUp() = Home.startUp()

    /** Stores [json] where WidgetBridge does, places a wide and a narrow widget; what each shows. */
    private fun placed(receiver: Class<*>, json: String, wide: (Int) -> Unit = {}): Pair<List<String>, List<String>> {
        // commit writes at once, so the data is stored before the widgets are placed and read it.
        Home.app.getSharedPreferences("NiceTodayWidgetPrefs", 0).edit().putString("widget_data", json).commit()
        val ids = listOf(Home.place(receiver, 300, 200), Home.place(receiver, 120, 120))
        wide(ids[0])
        // Removing both widgets after each case lets the next case place new ones against new
        // data.
        return (Home.shown(ids[0]) to Home.shown(ids[1])).also { Home.remove(*ids.toIntArray()) }
    }

    @Test
    fun niceTodayShowsTheStoredData() {
        assertEquals(listOf("12月16日", "冬月初七", "木", "86", "今日运势", "宜", "出行", "会友", "忌", "动土") to
            listOf("86", "综合运势", "五行木"), placed(NiceTodayWidgetReceiver::class.java, full))
        // The JSON is cut off, so none of it is used, not even the score.
        assertEquals(listOf("0", "今日运势", "宜", "忌") to listOf("0", "综合运势"),
            placed(NiceTodayWidgetReceiver::class.java, """{"score":86,"""))
    }

    @Test
    fun biorhythmShowsTheStoredData() {
        var bars = listOf<Int>()
        // The bars are read in the callback, because the widgets are removed before placed
        // returns.
        assertEquals(header + listOf("72", "总计", "体力", "80%", "脑力", "65%", "情绪", "45%", "灵性", "90%") to
            listOf("72", "今日能量"), placed(BiorhythmWidgetReceiver::class.java, full) { id ->
                bars = Home.all(Home.view(id)!!).filterIsInstance<ProgressBar>().map { it.progress * 100 / it.max }
            })
        // Each bar's percent is progress times 100 over max, and matches physical, mental,
        // emotional and spiritual in order.
        assertEquals(listOf(80, 65, 45, 90), bars)
        assertEquals(header + listOf("0", "总计", "体力", "0%", "脑力", "0%", "情绪", "0%", "灵性", "0%") to
            listOf("0", "今日能量"), placed(BiorhythmWidgetReceiver::class.java, """{"score":86}"""))
    }

    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun scoreBandsAndElementColours() = runBlocking {
        // Maps each shown text to its colour, so a score or element is looked up by its own text.
        suspend fun colours(json: String) = Home.all(NiceTodayWidget().compose(Home.app, size = DpSize(300.dp, 200.dp), state = json)
            .apply(Home.app, FrameLayout(Home.app))).filterIsInstance<TextView>().associate { it.text.toString() to it.currentTextColor }
        // 85 and 84 differ while 84 and 70 match, so one band starts at 85, and 50 and 49 fall on
        // either side of another edge.
        val bands = mapOf(85 to 0xFF10B981, 84 to 0xFF60A5FA, 70 to 0xFF60A5FA, 50 to 0xFFFBBF24, 49 to 0xFFF87171)
        for ((score, colour) in bands) assertEquals("score $score", colour.toInt(), colours("""{"score":$score}""")["$score"])
        // The element with a trailing space gets the last colour, so only exact matches get their
        // own colours.
        val elements = mapOf("木" to 0xFF10B981, "火" to 0xFFEF4444, "土" to 0xFFD97706, "金" to 0xFF6366F1, "水" to 0xFF3B82F6, "木 " to 0xFFFFFFFF)
        for ((element, colour) in elements) assertEquals("element $element", colour.toInt(), colours("""{"element":"$element"}""")[element])
    }

    @Test
    fun tapOpensTheApp() {
        for (receiver in listOf(NiceTodayWidgetReceiver::class.java, BiorhythmWidgetReceiver::class.java)) {
            placed(receiver, full) { id -> Home.tap(id) }
            // Each check reads the activity that the latest tap started.
            assertEquals(MainActivity::class.java.name, shadowOf(Home.app).nextStartedActivity.component!!.className)
        }
    }
}
