package com.quaronia.today

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// Header row of the biorhythm widget: title on the left, today's index label on the right
internal val biorhythmHeader: @Composable RowScope.() -> Unit = {
    Text(text = "生物节律趋势", style = TextStyle(color = ColorProvider(color = Color.White), fontSize = 18.sp, fontWeight = FontWeight.Bold))
    Spacer(modifier = GlanceModifier.defaultWeight())
    Text(text = "今日指数", style = TextStyle(color = ColorProvider(color = Color.White.copy(alpha = 0.7f)), fontSize = 13.sp, fontWeight = FontWeight.Medium))
}
