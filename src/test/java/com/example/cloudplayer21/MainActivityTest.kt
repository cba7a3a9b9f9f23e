/*
 * Runs MainActivity under Robolectric against a MirrorDisplayServer on a temporary folder, and
 * checks what the app shows, stores and reports. Each test sets up one of two sources: a playlist
 * the server answers for DEVICE_ID, or a playlist and media already cached in filesDir. It then
 * launches the activity and steps the main looper. What was shown is read back from ShadowLog
 * messages through played, shown and nextItem. Downloads and HTTP calls run on other threads, so
 * waitFor polls in real time while idling the looper. The server and folder are shared by all
 * tests, so setUp rebuilds the folder's contents before each one.
 */
package com.example.cloudplayer21

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.cloudplayer21.databinding.ActivityMainBinding
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.MirrorDisplayServer
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.Duration

/**
 * NATIVE graphics decodes bitmaps for real, which the drawable checks and the image timing margins
 * below depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    companion object {
        // The stand-in server serves this folder; each test writes the playlist it needs.
        private val folder = Files.createTempDirectory("mirrorDisplay").toFile()
        /**
         * Port 0 lets the OS pick a free port, which setUp reads back from server.address. The
         * server runs for the whole test class and is not stopped here.
         */
        private val server = MirrorDisplayServer.start(0, folder.toPath())
        /**
         * This is a relative path, resolved from the working directory; it holds the imagenes and
         * playlists data the tests copy or read.
         */
        private val data = File("stubs/data")
    }

    /**
     * These are getters, not stored values, so each test gets the application Robolectric builds
     * for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val media get() = File(app.filesDir, "media")

    @Before
    fun setUp() {
        // Clears what the previous test left, such as playlists, estados.log and any copied
        // images.
        folder.deleteRecursively()
        File(data, "imagenes").copyRecursively(File(folder, "imagenes"))
        File(folder, "playlists").mkdirs()
        // ApiClient reads this property each time one is constructed. The offline test overrides
        // it with a port nothing listens on.
        System.setProperty("cloudplayer.server", "http://127.0.0.1:${server.address.port}/")
        giveDevice(DEVICE_ID, internet = true)
    }

    /**
     * For example, lista("a.png" to 0, "b.png" to 2000) gives idmedios and orden 1 and 2, both
     * with estado "n". The image test shows that tiempo 0 means ten seconds.
     */
    private fun lista(vararg items: Pair<String, Int>) = JSONArray(items.mapIndexed { i, (foto, tiempo) ->
        JSONObject(mapOf("idmedios" to i + 1, "foto" to foto, "tiempo" to tiempo, "orden" to i + 1, "estado" to "n"))
    }).toString()

    /**
     * This is the file the server returns for getDatos.php?dispo=DEVICE_ID.
     */
    private fun serve(json: String) = File(folder, "playlists/$DEVICE_ID.json").writeText(json)

    /** A playlist cached by an earlier run, with the media files it has downloaded. */
    private fun cache(json: String) {
        File(app.filesDir, "playlist.json").writeText(json)
        // overwrite is set because a test may already have created files under media.
        File(data, "imagenes").copyRecursively(media, overwrite = true)
    }

    /**
     * setup() drives the activity through create, start and resume to visible before returning the
     * controller.
     */
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Matching is by message prefix only; tags are ignored.
     */
    private fun logs(prefix: String) = ShadowLog.getLogs().map { it.msg }.filter { it.startsWith(prefix) }

    /** What the player put on the screen, item by item. */
    private fun played() = ShadowLog.getLogs().map { it.msg }.filter { showing.matches(it) }

    /**
     * matches() needs the whole message to be the phrase plus one name, so a longer line such as
     * "Mostrando imagen azul.png durante …" is not counted by played.
     */
    private val showing = Regex("(Mostrando imagen|Reproduciendo video) \\S+")

    /** The item that the player put on the screen last. */
    private fun shown() = played().last().substringAfterLast(' ')

    /** Runs the main looper task by task until the next item is put on the screen: its name and time. */
    private fun nextItem(): Pair<String, Long> {
        val count = played().size
        // Each step runs one task and moves the fake clock up to it. The time returned is
        // therefore when the item appeared.
        while (played().size == count) shadowOf(Looper.getMainLooper()).runToNextTask()
        return shown() to SystemClock.uptimeMillis()
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper, the clock moving stepMs a step, until the condition holds. */
    private fun waitFor(stepMs: Long = 0, condition: () -> Boolean) {
        // This is a real-time limit, because the condition often waits on network threads, not on
        // the looper.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // The short sleep lets background threads progress. With stepMs 0, idleFor only runs
            // tasks already due and leaves the clock where it is.
            Thread.sleep(5)
            idleFor(stepMs)
        }
    }

    @Test
    fun startUpKeepsTheScreenOnJoinsThePlayerAndShowsTheId() {
        val activity = launch().get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val playerView = activity.findViewById<PlayerView>(R.id.player_view)
        assertTrue(playerView.player is ExoPlayer)
        assertFalse(playerView.useController)
        assertEquals("id - ID: $DEVICE_ID", activity.findViewById<TextView>(R.id.device_id_text).text.toString())
    }

    @Test
    fun syncSavesTheListDownloadsWhatEstadoNKeepsAndDeletesTheRest() {
        // The cut-short JSON must not stop the start or be kept once the server answers.
        File(app.filesDir, "playlist.json").writeText("[{\"idmedios\": 1") // cut short: skipped at start
        val served = File(data, "playlists/$DEVICE_ID.json").readText()
        serve(served)
        media.mkdirs()
        File(media, "viejo.png").writeText("no longer listed")
        launch()
        val listed = listOf("azul.png", "clip.mp4", "rojo.png")
        // Comparing lengths with the source files confirms that each download finished, not just
        // that the file exists.
        waitFor {
            media.list()!!.sorted() == listed &&
                listed.all { File(media, it).length() == File(data, "imagenes/$it").length() }
        }
        assertEquals(served, File(app.filesDir, "playlist.json").readText())
        serve("<html>error</html>") // not a playlist: the saved one stays
        // Sixty seconds on the clock brings the next poll, which now gets HTML back.
        idleFor(60_000)
        waitFor { logs("Error procesando respuesta").isNotEmpty() }
        assertEquals(served, File(app.filesDir, "playlist.json").readText())
    }

    @Test
    fun anImageStillDownloadingShowsFromTheServerAndACutDownloadIsNotKept() {
        // lento.png is shown before its download ends; corto.png's answer breaks off.
        val png = File(data, "imagenes/rojo.png").readBytes()
        // Contexts added here stay on the shared server for later tests, but they only answer
        // these two names.
        server.createContext("/imagenes/lento.png") {
            Thread.sleep(1000)
            it.sendResponseHeaders(200, png.size.toLong())
            it.responseBody.use { body -> body.write(png) }
        }
        server.createContext("/imagenes/corto.png") {
            // A length of 0 makes the response chunked. Throwing after ten bytes ends the body
            // without its final chunk, so the client's read fails partway.
            it.sendResponseHeaders(200, 0)
            it.responseBody.write(png, 0, 10)
            it.responseBody.flush()
            throw IOException("connection lost")
        }
        serve(lista("lento.png" to 0, "corto.png" to 0))
        val image = launch().get().findViewById<ImageView>(R.id.image_view)
        // The one-second delay means lento.png cannot yet be in media when this drawable appears.
        waitFor { image.drawable != null }
        waitFor { logs("PLAYER: Error descargando corto.png").isNotEmpty() }
        assertFalse(File(media, "corto.png").exists())
    }

    @Test
    fun imagesShowForTheirTiempoOrTenSecondsThenTheNextAndTheListLoops() {
        cache(lista("rojo.png" to 2000, "azul.png" to 0))
        val activity = launch().get()
        val image = activity.findViewById<ImageView>(R.id.image_view)
        assertEquals(View.VISIBLE, image.visibility)
        assertNotNull(image.drawable)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.player_view).visibility)
        assertEquals("rojo.png", shown())
        val (segundo, azulDesde) = nextItem()
        assertEquals("azul.png", segundo)
        val (tercero, rojoDesde) = nextItem()
        assertEquals("rojo.png", tercero)
        // Showing an image (decoding it) moves Robolectric's clock a few ms before the timer is set.
        assertTrue(rojoDesde - azulDesde in 10_000..10_050)
        assertTrue(nextItem().second - rojoDesde in 2000..2050)
    }

    @Test
    fun aVideoPlaysToItsEndThenTheNextItemAndFollowsPauseAndResume() {
        cache(lista("clip.mp4" to 0, "rojo.png" to 0))
        val controller = launch()
        val playerView = controller.get().findViewById<PlayerView>(R.id.player_view)
        assertEquals(View.VISIBLE, playerView.visibility)
        assertEquals("clip.mp4", shown())
        controller.pause()
        assertFalse(playerView.player!!.playWhenReady)
        controller.resume()
        assertTrue(playerView.player!!.playWhenReady)
        // A 10 ms step lets the clock move so the clip can play to its end.
        waitFor(10) { shown() == "rojo.png" }
    }

    @Test
    fun aPlayerErrorMovesToTheNextItemAfterThreeSeconds() {
        cache(lista("roto.mp4" to 0, "rojo.png" to 0))
        // cache() has already created media, so this unplayable file can be written there.
        File(media, "roto.mp4").writeText("not a video")
        launch()
        waitFor(10) { logs("Error: ").isNotEmpty() }
        // The clock can move on a little between the error and this check (a step, the player).
        idleFor(2500)
        assertEquals("roto.mp4", shown())
        idleFor(500)
        assertEquals("rojo.png", shown())
    }

    @Test
    fun offlineTheCachedListPlaysAndAnItemWithNoFileIsSkipped() {
        // Nothing listens on port 1, so every request fails and the callbacks get "".
        System.setProperty("cloudplayer.server", "http://127.0.0.1:1/")
        giveDevice(DEVICE_ID, internet = false)
        cache(lista("falta.png" to 0, "rojo.png" to 0))
        File(media, "rojo.png").delete() // nothing to play yet: the list is tried again 3 s later
        launch()
        assertTrue(logs("Archivo no existe y no hay internet: falta.png").isNotEmpty())
        // falta.png is skipped and rojo.png was deleted, so nothing reaches the screen.
        assertEquals(listOf<String>(), played())
        waitFor { logs("Sin conexión con servidor").isNotEmpty() }
        assertEquals(1, logs("Usando playlist local").size)
        assertEquals(1, logs("Lista actualizada").size)
        File(data, "imagenes/rojo.png").copyTo(File(media, "rojo.png"))
        idleFor(3000)
        assertEquals("rojo.png", shown())
    }

    @Test
    fun eachItemPlayedIsReportedWithDispoAndCambio() {
        serve(lista("rojo.png" to 0))
        launch()
        val estados = File(folder, "estados.log")
        waitFor { estados.exists() && estados.readText().endsWith("\n") }
        // The server writes one line per report. cambio is the JSON the app sent, URL-decoded by
        // the server.
        val (dispo, cambio) = Regex("dispo=(\\S*) cambio=(.*)").matchEntire(estados.readLines().first())!!.destructured
        assertEquals(DEVICE_ID, dispo)
        val json = JSONObject(cambio)
        assertEquals(DEVICE_ID, json.getString("device_id"))
        // This only checks the shape yyyy-MM-dd HH:mm:ss, not the value.
        assertTrue(json.getString("fecha").matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(1, json.getInt("idmedio"))
        assertEquals("rojo.png", json.getString("archivo"))
    }

    @Test
    fun everySixtySecondsTheListIsAskedAgainAndAChangedOneTakenAtTheEndOfTheList() {
        // Timeline: rojo plays 0–30 s and azul 30–70 s, then the cycle repeats with rojo 70–100 s
        // and azul 100–140 s. Polls come at 0, 60 and 120 s.
        serve(lista("rojo.png" to 30_000, "azul.png" to 40_000))
        val activity = launch().get()
        waitFor { logs("Lista actualizada").size == 1 }
        idleFor(60_000)
        assertEquals("🌐 HAY INTERNET - Conectado al servidor - ID: $DEVICE_ID",
            activity.findViewById<TextView>(R.id.device_id_text).text.toString())
        waitFor { logs("Respuesta").size == 2 }
        // The second answer is the same list, so no update is logged.
        assertEquals(1, logs("Lista actualizada").size)
        assertEquals(1, logs("Mostrando imagen azul.png durante").size)

        serve(lista("verde.png" to 30_000, "rojo.png" to 40_000))
        idleFor(60_000) // 120 s: azul.png, the old list's last item, is shown until 140 s
        waitFor { logs("Respuesta").size == 3 }
        assertEquals(2, logs("Lista actualizada").size)
        // The list changed at the 120 s poll, but the screen stays on azul until the old list ends
        // at 140 s.
        assertEquals("azul.png", shown())
        assertEquals("verde.png", nextItem().first)
    }

    @Test
    fun theDebugButtonAndVolumeUpToggleTheErrorPanel() {
        val activity = launch().get()
        val panel = activity.findViewById<View>(R.id.debug_container)
        activity.findViewById<View>(R.id.debug_button).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("SIN ERRORES", activity.findViewById<TextView>(R.id.debug_text).text.toString())
        val volumeUp = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        // A true result means the key was consumed, and the panel closes again.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp))
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun aNameThatLeavesTheMediaFolderIsNotDownloadedAndShowsInTheErrorPanel() {
        // Resolved against media, this name would point at filesDir/playlist.json, outside the
        // media folder.
        serve(lista("../playlist.json" to 0))
        val activity = launch().get()
        val error = "DOWNLOAD: Nombre de archivo no válido: ../playlist.json"
        waitFor { logs(error).isNotEmpty() }
        activity.findViewById<View>(R.id.debug_button).performClick()
        assertTrue(activity.findViewById<TextView>(R.id.debug_text).text.contains(error))
    }

    @Test
    fun pauseHoldsTheImageResumeRearmsItAndDestroyStopsEverything() {
        cache(lista("rojo.png" to 2000, "azul.png" to 2000))
        val controller = launch()
        val player = controller.get().findViewById<PlayerView>(R.id.player_view).player as ExoPlayer
        controller.pause()
        val shownBefore = played().size
        // While paused, five seconds pass with the 2000 ms timer not firing.
        idleFor(5000)
        assertEquals(shownBefore, played().size)
        controller.resume()
        idleFor(2000)
        assertEquals("azul.png", shown())
        controller.pause().stop().destroy()
        val shownAtDestroy = played().size
        idleFor(120_000)
        assertEquals(shownAtDestroy, played().size)
        // This spans the whole test's log, so no "Consultando API" message may appear at any
        // point.
        assertEquals(listOf<String>(), logs("Consultando API"))
        assertTrue(player.isReleased)
    }

    @Test
    fun bindingBindsTheSixViewsAndNamesAMissingOne() {
        val inflater = launch().get().layoutInflater
        val binding = ActivityMainBinding.inflate(inflater)
        assertTrue(binding.root is ConstraintLayout)
        assertEquals(
            listOf(R.id.debug_button, R.id.debug_container, R.id.debug_text, R.id.device_id_text, R.id.image_view, R.id.player_view),
            listOf(binding.debugButton, binding.debugContainer, binding.debugText, binding.deviceIdText, binding.imageView, binding.playerView).map { it.id })
        val root = inflater.inflate(R.layout.activity_main, null) as ViewGroup
        root.removeView(root.findViewById(R.id.image_view))
        // bind() looks up each required id and throws, naming the full resource name of the first
        // one that is missing.
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(root) }
        assertEquals("Missing required view with ID: com.example.cloudplayer21:id/image_view", error.message)
    }
}
