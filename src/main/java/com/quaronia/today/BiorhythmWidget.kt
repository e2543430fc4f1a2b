/*
 * Renders a home-screen widget that shows a total energy number and four percentage bars, read
 * from a JSON string kept in the widget's Glance state. provideGlance reads that string and
 * parseData turns it into a BioData, falling back to BioData() defaults when anything is missing
 * or malformed. WidgetContent measures the widget and picks a compact layout showing only the
 * total, or a wider layout that adds four EnergyBar rows. Tapping anywhere on the widget opens
 * MainActivity.
 */
package com.quaronia.today

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalSize
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import org.json.JSONObject

class BiorhythmWidget : GlanceAppWidget() {
    /**
     * Exact mode makes LocalSize report the widget's real size, so the 180dp width check in
     * WidgetContent follows how big the widget actually is.
     */
    override val sizeMode: SizeMode.Exact = SizeMode.Exact

    /**
     * The state is read as a String by currentState<String>() in provideGlance, so WidgetDataState
     * has to hold plain JSON text.
     */
    override val stateDefinition = WidgetDataState

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // The stored JSON, read again on every update.
            val data = parseData(currentState<String>())
            GlanceTheme {
                WidgetContent(data)
            }
        }
    }

    /**
     * A null input, a root without a "biorhythm" object, or text that is not valid JSON all return
     * BioData(). Any of the five keys that is absent reads as 0.
     */
    private fun parseData(jsonStr: String?): BioData {
        return try {
            // The elvis return leaves parseData early with defaults, before JSONObject ever sees a
            // null.
            val root = JSONObject(jsonStr ?: return BioData())
            val data = root.optJSONObject("biorhythm") ?: return BioData()
            BioData(
                total = data.optInt("total", 0),
                physical = data.optInt("physical", 0),
                mental = data.optInt("mental", 0),
                emotional = data.optInt("emotional", 0),
                spiritual = data.optInt("spiritual", 0)
            )
        } catch (e: Exception) {
            // Catches the parse exception thrown for malformed text, so a bad stored value still
            // draws the widget with default numbers.
            BioData()
        }
    }

    @Composable
    fun WidgetContent(data: BioData) {
        val size = LocalSize.current
        // A 160dp-wide widget gets SmallLayout, while a 250dp-wide one gets MediumLayout.
        val isSmall = size.width < 180.dp

        // Padding comes last in the chain, so the translucent rounded background and the click
        // area cover the whole box while the content is inset by 16dp.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(Color.White.copy(alpha = 0.16f)))
                .cornerRadius(28.dp)
                .clickable(actionStartActivity<MainActivity>())
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            if (isSmall) {
                SmallLayout(data)
            } else {
                MediumLayout(data)
            }
        }
    }

    @Composable
    fun SmallLayout(data: BioData) {
        Column(
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The total is printed as a bare number with no percent sign, unlike the four bars.
            Text(
                text = "${data.total}",
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = "今日能量",
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }

    @Composable
    fun MediumLayout(data: BioData) {
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This spacer and the two below it share the same weight, so leftover height is split
            // evenly above the header, between header and bars, and below the bars.
            Spacer(GlanceModifier.defaultWeight())
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                content = biorhythmHeader
            )
            Spacer(GlanceModifier.defaultWeight())
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左侧：总能量数字
                Column(
                    modifier = GlanceModifier.padding(end = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A 64dp box with a 32dp corner radius is drawn as a circle behind the total.
                    Box(
                        modifier = GlanceModifier
                            .size(64.dp)
                            .cornerRadius(32.dp)
                            .background(ColorProvider(Color.White.copy(alpha = 0.1f))),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "${data.total}",
                            style = TextStyle(
                                color = ColorProvider(Color.White),
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    Text(
                        text = "总计",
                        style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }

                // 右侧：四个模块进度
                Column(modifier = GlanceModifier.defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
                    // The four bars always appear in this order, each with its own fixed color,
                    // separated by 8dp gaps.
                    EnergyBar("体力", data.physical, Color(0xFF34D399))
                    Spacer(GlanceModifier.height(8.dp))
                    EnergyBar("脑力", data.mental, Color(0xFF60A5FA))
                    Spacer(GlanceModifier.height(8.dp))
                    EnergyBar("情绪", data.emotional, Color(0xFFF87171))
                    Spacer(GlanceModifier.height(8.dp))
                    EnergyBar("灵性", data.spiritual, Color(0xFFA78BFA))
                }
            }
            Spacer(GlanceModifier.defaultWeight())
        }
    }

    @Composable
    private fun EnergyBar(label: String, value: Int, color: Color) {
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = label,
                    style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                // The weighted spacer takes up all free width, pushing the percentage text to the
                // right edge opposite the label.
                Spacer(GlanceModifier.defaultWeight())
                Text(
                    text = "$value%",
                    style = TextStyle(
                        color = ColorProvider(color),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
            Spacer(GlanceModifier.height(4.dp))
            // Dividing by 100f gives a fractional fill, where 72 becomes 0.72 of the bar. Integer
            // division would give 0 for every value below 100.
            LinearProgressIndicator(
                progress = value / 100f,
                modifier = GlanceModifier.fillMaxWidth().height(6.dp),
                color = ColorProvider(color),
                backgroundColor = ColorProvider(Color.White.copy(alpha = 0.1f))
            )
        }
    }
}
