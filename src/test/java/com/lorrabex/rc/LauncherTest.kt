/*
 * Resolves the launcher intent through the package manager, starts the activity it names, checks
 * that it is MainActivity with the car list and scan button, then draws its decor view into a
 * bitmap saved as PNG. NATIVE graphics mode makes that drawing render real pixels.
 */
package com.lorrabex.rc

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here: the activity that the manifest's launcher intent names opens with its
 * layout, and a picture of its screen is saved as target/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherTest {

    @Test
    fun launcherOpensCarListAndSavesScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        // visible() attaches the window so the decor view gets laid out; with a zero width or
        // height, createBitmap below would throw.
        val activity = Robolectric.buildActivity(cls, launch).setup().visible().get()

        assertEquals(MainActivity::class.java, activity.javaClass)
        assertNotNull(activity.findViewById(R.id.rvCarList))
        assertNotNull(activity.findViewById(R.id.btnScan))

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Paths are relative to the working directory of the test run.
        File("target").mkdirs()
        File("target/launcher.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
