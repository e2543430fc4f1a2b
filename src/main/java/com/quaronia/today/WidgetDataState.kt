package com.quaronia.today

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.glance.state.GlanceStateDefinition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import java.io.File

/**
 * Both widgets' Glance state: the JSON that WidgetBridge stores. Glance reads it again on every
 * update, so an open session shows the data stored last.
 */
object WidgetDataState : GlanceStateDefinition<String> {
    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<String> {
        // Renaming this file or the key below leaves the widgets on defaults, since a missing key
        // falls back to "{}".
        val prefs = context.getSharedPreferences("NiceTodayWidgetPrefs", Context.MODE_PRIVATE)
        return object : DataStore<String> {
            override val data: Flow<String> = flow { emit(prefs.getString("widget_data", "{}") ?: "{}") }

            override suspend fun updateData(transform: suspend (t: String) -> String): String =
                transform(data.first()).also { prefs.edit().putString("widget_data", it).apply() }
        }
    }

    // Glance deletes this file when a widget is removed: it is not the preferences, which the
    // other placed widgets still read.
    override fun getLocation(context: Context, fileKey: String) = File(context.noBackupFilesDir, fileKey)
}
