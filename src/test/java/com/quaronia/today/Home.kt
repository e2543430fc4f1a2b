package com.quaronia.today

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerWebSettings
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Test side: does the part of the phone's launcher and start-up, and of the page's JavaScript, over
 * Robolectric. Places widgets through their receivers, drives the loopers, reads what the launcher
 * shows, and sends the page's call through Capacitor's bridge.
 */
object Home {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppWidgetManager.getInstance(app)
    private var nextId = 1
    private var callbacks = 0

    /** WorkManager, as androidx.startup's provider initialises it on a phone. */
    fun startUp() = WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build())

    /** The launcher's start of the app: MainActivity from the launch intent. */
    fun launch(): MainActivity {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview"; versionName = "130.0" })
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** The page's `WidgetBridge.updateWidgetData(options)`, as native-bridge.js posts it; returns the answer. */
    fun callUpdate(activity: MainActivity, value: String?): String {
        val options = JSONObject().apply { if (value != null) put("value", value) }
        val callbackId = "${++callbacks}"
        val message = JSONObject().put("callbackId", callbackId).put("pluginId", "WidgetBridge")
            .put("methodName", "updateWidgetData").put("options", options)
        val webView = activity.bridge.webView
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        check(drive { shadowOf(webView).lastEvaluatedJavascript?.contains("\"callbackId\":\"$callbackId\"") == true })
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /** Places a widget of [receiver]'s kind at [width] x [height] dp; returns its id. */
    fun place(receiver: Class<*>, width: Int, height: Int): Int {
        val provider = ComponentName(app, receiver)
        val id = nextId++
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        shadowOf(manager).bindAppWidgetId(id, provider)
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
        })
        send(provider, id, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        check(drive { shown(id).isNotEmpty() })
        return id
    }

    /** Removes the widget as a user does, and drives until no Glance session is left running. */
    fun remove(vararg ids: Int) {
        for (id in ids) {
            val provider = manager.getAppWidgetInfo(id).provider
            send(provider, id, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        }
        val open = WorkQuery.fromStates(WorkInfo.State.RUNNING)
        check(drive { WorkManager.getInstance(app).getWorkInfos(open).get().isEmpty() })
    }

    /** The view that the launcher shows for widget [id]. */
    fun view(id: Int): View? = shadowOf(manager).getViewFor(id)

    /** The texts that widget [id] shows, in order. */
    fun shown(id: Int): List<String> =
        view(id)?.let { all(it) }.orEmpty().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    /** A tap on widget [id], where the launcher's view takes it. */
    fun tap(id: Int) = all(view(id)!!).first { it.hasOnClickListeners() }.performClick()

    /** [view] and all the views under it, in order. */
    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    /** Runs the loopers and the fake clock until [done] or for [seconds]; tells whether [done] came. */
    fun drive(seconds: Int = 20, done: () -> Boolean = { false }): Boolean {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            main.idle()
            main.idleFor(Duration.ofMillis(50))
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
            main.idle()
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    // A data Uri that no receiver's filter takes limits the broadcast to the named receiver.
    private fun send(provider: ComponentName, id: Int, intent: Intent) =
        app.sendBroadcast(intent.setComponent(provider).setData(Uri.parse("test-widget://$id")))
}

/** The phone's WebView service worker controller, which Robolectric lacks. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
