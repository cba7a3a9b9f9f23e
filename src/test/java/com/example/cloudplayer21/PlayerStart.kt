package com.example.cloudplayer21

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.FileOutputStream
import java.time.Duration

/** The device id that the start uses; stubs/data/playlists holds its playlist. */
const val DEVICE_ID = "5f3c2a1b9d8e7f60"

/** Gives the Robolectric device an ANDROID_ID, and a network with internet or none at all. */
fun giveDevice(androidId: String, internet: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    if (internet) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    } else {
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }
}

/**
 * The start. Robolectric is the app's host here, and this class plays the device's part and no
 * more: it starts MainActivity, runs the main looper in real time for run.seconds seconds (default
 * 70), prints the app's log lines and each change of what the screen shows, writes the screen to
 * target/screen.png, then pauses and destroys the activity. Its name matches no test pattern: the
 * README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerStart {

    @Test
    fun run() {
        giveDevice(DEVICE_ID, internet = true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val end = System.currentTimeMillis() + System.getProperty("run.seconds", "70").toLong() * 1000
        var printed = 0
        var screen = ""
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val logs = ShadowLog.getLogs()
            // The app's own tags are upper case; the libraries' and Android's are not.
            logs.drop(printed).filter { it.tag == it.tag.uppercase() }.forEach { println("${it.tag}: ${it.msg}") }
            printed = logs.size
            val now = describe(activity)
            if (now != screen) println("SCREEN: $now")
            screen = now
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        controller.pause().stop().destroy()
    }

    private fun describe(activity: Activity): String {
        fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        val text = activity.findViewById<TextView>(R.id.device_id_text).text
        return "device_id_text=\"$text\" image_view=${visible(R.id.image_view)} " +
            "player_view=${visible(R.id.player_view)} debug_panel=${visible(R.id.debug_container)}"
    }
}
