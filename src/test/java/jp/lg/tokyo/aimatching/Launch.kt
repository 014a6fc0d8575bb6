/*
 * Starts the app through its launcher intent under Robolectric, prints the URL of the first
 * WebView in the window and saves a PNG of the whole window; findWebView is shared with
 * MainActivityTest.
 */
package jp.lg.tokyo.aimatching

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

// アプリを起動する例: mvn test -Dtest=Launch
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if no launcher activity is declared for this package.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val view = activity.window.decorView
        println("WebView: " + findWebView(view)?.url)
        // createBitmap throws if the decor view has zero width or height; NATIVE graphics mode
        // makes draw() produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }
}

/**
 * Depth-first: returns the view itself if it is a WebView, else the first match among its children
 * in child order, else null.
 */
fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }
