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
                .map { Placed(Home.place(it, width, height), it.simpleName.removeSuffix("Receiver"), width, height) }
        }
        val value = System.getProperty("data")?.takeIf { it.isNotEmpty() }?.let { File(it).readText() }
        println("Page's call updateWidgetData(${if (value == null) "{}" else "{ value }"}), answer: ${Home.callUpdate(activity, value)}")
        Home.drive(seconds = 3)

        val out = File("target/run").apply { mkdirs() }
        for (widget in widgets) {
            println("${widget.name} ${widget.size} dp shows: ${Home.shown(widget.id).joinToString(" | ")}")
            File(out, "${widget.name}-${widget.size}.png").outputStream().use { draw(widget).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        Home.tap(widgets[0].id)
        println("Tapping ${widgets[0].name} ${widgets[0].size} starts: ${shadowOf(Home.app).nextStartedActivity?.component?.className}")
        Home.remove(*widgets.map { it.id }.toIntArray())
    }

    private class Placed(val id: Int, val name: String, val width: Int, val height: Int) {
        val size get() = "${width}x$height"
    }

    // The widget over a dark, wallpaper-like background, at 1 px a dp.
    private fun draw(widget: Placed): Bitmap {
        val view = Home.view(widget.id)!!
        view.measure(View.MeasureSpec.makeMeasureSpec(widget.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(widget.height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, widget.width, widget.height)
        return Bitmap.createBitmap(widget.width, widget.height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).apply { drawColor(0xFF1E293B.toInt()); view.draw(this) }
        }
    }
}
