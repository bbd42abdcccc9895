// The start: the host's part only. Under Robolectric it starts the manifest's launcher activity
// with the stub server on, lets Splash hand over to MainActivity, prints the texts on screen and
// saves a screenshot to target/start.png. Run: see README.md.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvero.airport.MainActivity
import com.garvero.airport.R
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val main = launchApp()
        texts(main).forEach { println(it) }
        val root = main.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    companion object {
        /** Runs the main looper, and lets background threads work, until condition holds. */
        fun waitFor(what: String, condition: () -> Boolean) {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                if (condition()) return
                Thread.sleep(10)
            }
            throw AssertionError("Timed out waiting for $what")
        }

        /** The manifest's launcher activity, created, started and shown. */
        fun launchSplash(): Activity {
            StubServer.instance
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(launcher, launch).setup().get()
        }

        /** Starts the activity that from started, as Android would. */
        fun <T : Activity> follow(from: Activity, type: Class<T>): T {
            var next: Intent? = null
            waitFor("${type.simpleName} to start") { next = shadowOf(from).nextStartedActivity; next != null }
            return Robolectric.buildActivity(type, next).setup().get()
        }

        /** From the launcher to MainActivity with the airport home shown. */
        fun launchApp(): MainActivity {
            val main = follow(launchSplash(), MainActivity::class.java)
            waitForHome(main)
            return main
        }

        fun waitForHome(main: MainActivity) =
            waitFor("the airport home") { main.findViewById<View>(R.id.airport_home_mainframe)?.visibility == View.VISIBLE }

        /** The texts shown on the activity's screen, in view order. */
        fun texts(activity: Activity): List<String> {
            val texts = ArrayList<String>()
            fun walk(view: View) {
                if (!view.isShown) return
                if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(activity.window.decorView)
            return texts
        }
    }
}
