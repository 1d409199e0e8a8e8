/*
 * Starts the app in a Robolectric window of the declared size, lets it settle, prints every
 * visible non-blank text, and saves a PNG of the window. After setup, the main looper is idled
 * twenty times with short sleeps, so results posted from other threads can reach the screen.
 * printTexts then walks the view tree depth first, and the decor view is drawn into a bitmap of
 * its own size.
 */
package com.cyridor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.AndroidKeyStoreStandIn

/**
 * The README's start command: the host's part only. It installs the key store stand-in, launches
 * MainActivity, prints the texts on screen and writes a screenshot of the window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty rounds of idling plus 25 ms of sleep give background work about half a second to
        // post its results before the texts are read.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; absoluteFile makes the printed path
        // usable from anywhere.
        val out = File("target/screenshot.png").absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $out")
    }

    private fun printTexts(view: View) {
        // A view that is invisible or gone cuts off its whole subtree, so no text inside it is
        // printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("[${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
