/*
 * Renders Main's home window with Robolectric's native graphics on a fixed 360×640 dp xhdpi screen
 * and lists its visible texts in depth-first child order.
 */
package com.obtetec.recognizer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obtetec.recognizer.activities.Main
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): starts the app under Robolectric with the
 * stand-in server, waits for the home page, prints the texts on screen and writes target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp : AppTest() {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        idleUntil { main.findViewById<View>(R.id.home).visibility == View.VISIBLE }
        // The decor view covers the whole window, so both the picture and the text list include
        // everything above the content view.
        val root = main.window.decorView
        println("Stand-in Spotify/Last.fm server: ${api.baseUrl}")
        println("Screen texts:")
        texts(root).forEach { println("  $it") }
        // The sizes are those of the finished layout, so the window must be laid out before this
        // point, which the wait for home ensures.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/home.png")
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window picture: ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        // isShown also checks every ancestor, so a visible view inside a hidden parent is skipped
        // together with that parent.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
