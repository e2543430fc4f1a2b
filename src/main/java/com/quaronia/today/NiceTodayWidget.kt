/*
 * Draws a home-screen Glance widget from a JSON string kept in the widget's Glance state. On every
 * composition, provideGlance reads that string, parseData turns it into a WidgetData, and
 * WidgetContent picks a layout based on the widget's width. SmallLayout shows the score and
 * element pill; MediumLayout adds the date, the lunar date and the 宜/忌 lists. Both layouts take
 * their colours from getScoreColor and getElementColor. The class keeps no mutable fields, so each
 * render depends only on the stored JSON and the current size.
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
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import org.json.JSONObject

// ═══════════════════════════════════════════════════
// 毛玻璃 Glance Widget
// ═══════════════════════════════════════════════════
class NiceTodayWidget : GlanceAppWidget() {

    // 按小部件的实际尺寸进行组合
    override val sizeMode = SizeMode.Exact

    // The stored JSON; a missing key gives "{}", which parses to an empty object, so every field
    // takes its default.
    override val stateDefinition = WidgetDataState

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Glance reads the state again on every update, and the content recomposes with it.
        provideContent {
            // Parsing happens inside the composition, so a state update that changes the JSON is
            // reflected the next time the content recomposes.
            val data = parseData(currentState<String>())
            GlanceTheme {
                WidgetContent(data)
            }
        }
    }

    /**
     * A null string returns the no-argument WidgetData at once. Any exception while parsing also
     * returns that default, so one malformed field discards every field, not just the bad one.
     */
    private fun parseData(json: String?): WidgetData {
        if (json == null) return WidgetData()
        return try {
            val obj = JSONObject(json)
            // optJSONArray gives null when the key is absent or not an array, and the null checks
            // below then leave that list empty.
            val yiArr = obj.optJSONArray("yi")
            val jiArr = obj.optJSONArray("ji")
            val yi = mutableListOf<String>()
            val ji = mutableListOf<String>()
            if (yiArr != null) {
                // Items are copied in index order, so the first two entries are the ones
                // YiJiColumn later shows.
                for (i in 0 until yiArr.length()) yi.add(yiArr.getString(i))
            }
            if (jiArr != null) {
                for (i in 0 until jiArr.length()) ji.add(jiArr.getString(i))
            }
            // A missing "score" becomes 0, and missing text keys become empty strings. The layouts
            // use an empty element to hide the pill.
            WidgetData(
                score = obj.optInt("score", 0),
                yi = yi,
                ji = ji,
                date = obj.optString("date", ""),
                lunar = obj.optString("lunar", ""),
                element = obj.optString("element", "")
            )
        } catch (e: Exception) {
            WidgetData()
        }
    }

    // ═══════════════════════════════════════════════════
    // 主内容 Composable（根据尺寸自适应）
    // ═══════════════════════════════════════════════════
    @Composable
    fun WidgetContent(data: WidgetData) {
        // LocalSize gives the real widget size here because sizeMode is Exact.
        val size = LocalSize.current
        // The cut-off is a strict less-than. A 170dp-wide widget gets SmallLayout, while exactly
        // 180dp already gets MediumLayout.
        val isSmall = size.width < 180.dp

        // Glance 不支持 backdrop-filter 模糊，但用半透明白色模拟毛玻璃质感
        // 16% 不透明度的白色背景
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(Color.White.copy(alpha = 0.16f)))
                .cornerRadius(28.dp)
                .clickable(actionStartActivity<MainActivity>())
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Only one layout is composed, so the small view never shows the date, lunar text or
            // 宜/忌 lists.
            if (isSmall) {
                SmallLayout(data)
            } else {
                MediumLayout(data)
            }
        }
    }

    // ═══════════════════════════════════════════════════
    // 小尺寸布局：仅分数 + 五行
    // ═══════════════════════════════════════════════════
    @Composable
    fun SmallLayout(data: WidgetData) {
        Column(
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 分数
            Text(
                text = data.score.toString(),
                style = TextStyle(
                    color = ColorProvider(getScoreColor(data.score)),
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            // 标签
            Text(
                text = "综合运势",
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            // This gap is added even when the element pill below is hidden, so the score block
            // sits slightly above centre in that case.
            Spacer(modifier = GlanceModifier.height(12.dp))
            // 五行 pill
            if (data.element.isNotEmpty()) {
                // The pill uses the element colour at 30% alpha as its fill and the full colour
                // for its text. An unknown element gives a pale white fill with white text.
                Box(
                    modifier = GlanceModifier
                        .background(ColorProvider(getElementColor(data.element).copy(alpha = 0.3f)))
                        .cornerRadius(8.dp)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // The small pill prefixes "五行" to the element, whereas the medium pill shows
                    // the bare element.
                    Text(
                        text = "五行${data.element}",
                        style = TextStyle(
                            color = ColorProvider(getElementColor(data.element)),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════
    // 中尺寸布局：上下两段式
    // ═══════════════════════════════════════════════════
    @Composable
    fun MediumLayout(data: WidgetData) {
        // The weighted spacers before, between and after the two rows share the leftover height
        // equally, so the rows float at one-third intervals instead of stacking at the top.
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 第一段：日期 + 五行胶囊
            Spacer(GlanceModifier.defaultWeight())
            // The left column sizes to its text, and the weighted spacer after it pushes the
            // element pill to the right edge.
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左边：公历 + 农历
                Column {
                    // An empty date still composes a Text, which takes no visible space but keeps
                    // the lunar line in the same position.
                    Text(
                        text = data.date,
                        style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Text(
                        text = data.lunar,
                        style = TextStyle(
                            color = ColorProvider(Color.White.copy(alpha = 0.7f)),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
                // Without this spacer the pill would sit directly beside the date text.
                Spacer(GlanceModifier.defaultWeight())
                // 右边：五行胶囊
                if (data.element.isNotEmpty()) {
                    // The pill is only composed for a non-empty element, so with no element the
                    // right side of this row stays empty.
                    Box(
                        modifier = GlanceModifier
                            .background(ColorProvider(getElementColor(data.element).copy(alpha = 0.3f)))
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                            .cornerRadius(10.dp)
                    ) {
                        Text(
                            text = data.element,
                            style = TextStyle(
                                color = ColorProvider(getElementColor(data.element)),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }
            Spacer(GlanceModifier.defaultWeight())
            // 第二段：大数字分数 + 宜忌
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左边：分数
                Column(horizontalAlignment = Alignment.Start) {
                    // Uses the same colour bands as SmallLayout, so both sizes show a given score
                    // in the same colour.
                    Text(
                        text = data.score.toString(),
                        style = TextStyle(
                            color = ColorProvider(getScoreColor(data.score)),
                            fontSize = 48.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Text(
                        text = "今日运势",
                        style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                // This spacer pushes the 宜/忌 block to the right edge, opposite the score.
                Spacer(GlanceModifier.defaultWeight())
                // 右边：宜忌
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 宜 is coloured green and 忌 red. Each list is clipped to two entries inside
                    // YiJiColumn.
                    YiJiColumn("宜", data.yi, Color(0xFF34D399))
                    Spacer(GlanceModifier.width(16.dp))
                    YiJiColumn("忌", data.ji, Color(0xFFF87171))
                }
            }
            Spacer(GlanceModifier.defaultWeight())
        }
    }

    /**
     * Draws a coloured dot, the title, and then up to two single-line items. With an empty list,
     * only the header row appears.
     */
    @Composable
    private fun YiJiColumn(title: String, items: List<String>, color: Color) {
        Column(horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 色点
                Box(
                    modifier = GlanceModifier
                        .size(4.dp)
                        .background(ColorProvider(color))
                        .cornerRadius(2.dp),
                    content = niceTodayEmptyContent
                )
                // Applying cornerRadius(2.dp) to a 4dp square makes it round, so the marker draws
                // as a dot.
                Spacer(modifier = GlanceModifier.width(4.dp))
                Text(
                    text = title,
                    style = TextStyle(
                        color = ColorProvider(color),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
            // 取前 2 项
            for (item in items.take(2)) {
                // maxLines = 1 keeps a long item from wrapping and pushing the column taller than
                // its neighbour.
                Text(
                    text = item,
                    style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 1
                )
            }
        }
    }

    // ═══════════════════════════════════════════════════
    // 辅助函数
    // ═══════════════════════════════════════════════════
    private fun getScoreColor(score: Int): Color {
        // The bands are checked from highest to lowest, so the first match wins. For example, 72
        // fails ≥85, passes ≥70 and is blue; 50 is yellow. The default score of 0, and any
        // negative score, falls to red.
        return when {
            score >= 85 -> Color(0xFF10B981)  // 大吉绿
            score >= 70 -> Color(0xFF60A5FA)  // 吉蓝
            score >= 50 -> Color(0xFFFBBF24)  // 平黄
            else -> Color(0xFFF87171)          // 凶红
        }
    }

    /**
     * The match is exact, so a value with extra spaces or characters, such as "木 ", falls to white
     * like any unknown element.
     */
    private fun getElementColor(element: String): Color {
        return when (element) {
            "木" -> Color(0xFF10B981)
            "火" -> Color(0xFFEF4444)
            "土" -> Color(0xFFD97706)
            "金" -> Color(0xFF6366F1)
            "水" -> Color(0xFF3B82F6)
            else -> Color.White
        }
    }
}
