package com.quaronia.today

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric is the phone, and this does the host's part. It starts MainActivity as the
 * launcher does, places the two widgets at two sizes, sends the page's call with the text of the file
 * named by -Ddata (no value without it), prints what the widgets show and draws them to target/run/,
 * then taps the wide Nice Today widget. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        Home.startUp()
        val activity = Home.launch()
        val plugin = activity.bridge.getPlugin("WidgetBridge")
        println("Started ${activity.javaClass.name}; Capacitor's bridge has plugin ${plugin.id}: ${plugin.instance.javaClass.name}")

        val widgets = listOf(300 to 200, 120 to 120).flatMap { (width, height) ->
            listOf(NiceTodayWidgetReceiver::class.java, BiorhythmWidgetReceiver::class.java)
                .map { Triple(Home.place(it, width, height), it.simpleName.removeSuffix("Receiver"), "${width}x$height") }
        }
        val value = System.getProperty("data")?.takeIf { it.isNotEmpty() }?.let { File(it).readText() }
        println("Page's call updateWidgetData(${if (value == null) "{}" else "{ value }"}), answer: ${Home.callUpdate(activity, value)}")
        Home.drive(seconds = 3)

        val out = File("target/run").apply { mkdirs() }
        for ((id, name, size) in widgets) {
            val view = Home.view(id)!!
            println("$name $size dp shows: ${Home.shown(id).joinToString(" | ")}")
            val (width, height) = size.split("x").map { it.toInt() }
            File(out, "$name-$size.png").outputStream().use { draw(view, width, height).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        Home.all(Home.view(widgets[0].first)!!).first { it.hasOnClickListeners() }.performClick()
        println("Tapping ${widgets[0].second} ${widgets[0].third} starts: ${shadowOf(Home.app).nextStartedActivity?.component?.className}")
        Home.remove(*widgets.map { it.first }.toIntArray())
    }

    // The widget over a dark, wallpaper-like background, at 1 px a dp.
    private fun draw(view: View, width: Int, height: Int): Bitmap {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).apply { drawColor(0xFF1E293B.toInt()); view.draw(this) }
        }
    }
}
