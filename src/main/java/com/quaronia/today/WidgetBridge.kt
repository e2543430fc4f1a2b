/*
 * Takes a string from the web layer through a Capacitor plugin method, saves it under one key in
 * private shared preferences, then refreshes both widget types.
 */
package com.quaronia.today

import android.content.Context
import androidx.glance.appwidget.updateAll
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "WidgetBridge")
class WidgetBridge : Plugin() {
    @PluginMethod
    fun updateWidgetData(call: PluginCall) {
        // A missing value rejects the call and returns before anything is written.
        val value = call.getString("value") ?: run {
            call.reject("Must provide value")
            return
        }

        val context = getContext()
        val prefs = context.getSharedPreferences("NiceTodayWidgetPrefs", Context.MODE_PRIVATE)
        prefs.edit().putString("widget_data", value).apply()

        // Refresh widgets
        CoroutineScope(Dispatchers.Main).launch {
            // The refresh is launched without waiting, so the caller can be resolved before the
            // widgets finish updating.
            NiceTodayWidget().updateAll(context)
            BiorhythmWidget().updateAll(context)
        }

        call.resolve()
    }
}
