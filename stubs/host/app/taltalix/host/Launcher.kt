/*
 * The host's start (not a test, and not run by the test command): it starts the backend
 * replacement on 127.0.0.1, points the app at it, opens the manifest's launcher activity under
 * Robolectric, signs in through the sign-in stand-in's screen with -Demail and -Dname, lets the app
 * settle and prints the screen it landed on (activity and visible texts), plus a PNG of it where
 * Robolectric's native graphics work.
 */
package app.taltalix.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import app.taltalix.activities.LoginActivity

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun start() {
        val backend = Backend().start()
        System.setProperty("taltalix.api.url", backend.url)
        try {
            var screen: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val signIn = shadowOf(screen).nextStartedActivityForResult
            if (signIn != null) {
                val login = screen
                val form = Robolectric.buildActivity(Class.forName(signIn.intent.component!!.className) as Class<Activity>, signIn.intent).setup().get()
                val fields = views(form.window.decorView).filterIsInstance<EditText>()
                fields.first { it.hint.toString().contains("mail", true) }.setText(System.getProperty("email", "new.person@example.com"))
                fields.first { it.hint.toString().contains("name", true) }.setText(System.getProperty("name", "New Person"))
                views(form.window.decorView).filterIsInstance<Button>().first().performClick()
                shadowOf(login).receiveResult(signIn.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
                screen = login
            }
            // Follows each screen the app opens until none opens for a while.
            var quiet = 0
            while (quiet < 40) {
                shadowOf(Looper.getMainLooper()).idle()
                val next = shadowOf(screen).nextStartedActivity
                if (next == null) {
                    quiet++
                    Thread.sleep(50)
                } else {
                    quiet = 0
                    screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                }
            }
            println("Screen: ${screen.javaClass.name}")
            views(screen.window.decorView).filter { it.isShown && it is TextView }.forEach {
                val text = (it as TextView).text.toString().ifBlank { it.hint?.toString()?.let { hint -> "[$hint]" } ?: "" }
                if (text.isNotBlank()) println("  $text")
            }
            writePng(screen.window.decorView)
        } finally {
            backend.stop()
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun writePng(root: View) {
        try {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: target/screen.png")
        } catch (e: Throwable) {
            println("No picture: ${e.message}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.setProperty("robolectric.areWindowsMarkedVisible", "true")
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
