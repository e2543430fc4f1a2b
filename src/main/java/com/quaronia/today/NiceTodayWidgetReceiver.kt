/*
 * Android broadcast receiver that passes app widget events to a new NiceTodayWidget.
 */
package com.quaronia.today

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class NiceTodayWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = NiceTodayWidget()
}
