/*
 * Smoke-runs the app: it starts the local server through StandIn, takes MainActivity through
 * create, start and resume, and lets the main looper run for a second. It then draws the window's
 * decor view into a bitmap and saves it as target/start.png. Nothing is asserted, so the run fails
 * only if a step throws.
 */
package com.melbetix.kidsguard

import android.graphics.Bitmap
import android.graphics.Canvas
import com.melbetix.kidsguard.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: the stand-in server, then MainActivity under Robolectric, and a PNG of its first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        StandIn.start()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(1_000)
        val root = act.window.decorView
        // The NATIVE graphics mode makes the draw produce real pixels; the bitmap takes the decor
        // view's laid-out size.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val out = File("target/start.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Prints null for the address when the kidsguard.server property is not set.
        println("MainActivity is up against ${System.getProperty("kidsguard.server")}; first screen: ${out.absolutePath}")
    }
}
