/*
 * Plays a looping playlist of images and videos described by a JSON array that comes from the
 * server, or from a saved copy when the server gives nothing. The JSON goes through procesarJson,
 * which keeps only entries whose estado is "n", stores them in mediosList, starts background
 * downloads into the media folder and removes files no longer listed. reproducirMedio then shows
 * one item at a time: images in an ImageView with a timer, videos in ExoPlayer, which calls
 * playNext when a video ends. Timers, retries and the 60-second sync all run on a main-looper
 * Handler, so mediosList, currentIndex, currentIsImage and hayNuevaLista are only changed on the
 * UI thread. The download and image threads share only errorLogs, which is guarded by a lock.
 */
package com.example.cloudplayer21

import android.content.Context
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var imageView: ImageView
    /**
     * Created once in setupPlayer and released in onDestroy.
     */
    private var player: ExoPlayer? = null

    private lateinit var mediaDir: File
    /**
     * Replaced as a whole by procesarJson and never changed in place, so a thread that iterates it
     * keeps a consistent list.
     */
    private var mediosList = listOf<Medio>()

    /**
     * Every delayed task here runs on the UI thread, so it can touch views and playlist state
     * without locks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by reproducirMedio. It can end up past the end of a newly shortened list, which
     * programarSiguienteSiEsImagen and playNext both handle.
     */
    private var currentIndex = 0

    private var isLoopingEnabled = true
    private val api = ApiClient()
    /**
     * Both streaming and downloading append the item's foto to this prefix, e.g. "a.mp4" becomes
     * server + "imagenes/a.mp4".
     */
    private val BASE_MEDIA_URL =
        api.server + "imagenes/"

    /**
     * Holds the pending image-advance task, so it can be cancelled before another is posted and
     * only one timer runs at a time.
     */
    private var currentRunnable: Runnable? = null
    /**
     * Kept as one instance so that removeCallbacks can find and cancel it by identity.
     */
    private val reintentarSinArchivos = Runnable { playNext() }
    private lateinit var deviceIdText: TextView

    private var currentIsImage = false

    /**
     * Set when a different list arrives. At the end of the list it forces a restart from item 0,
     * whatever isLoopingEnabled holds.
     */
    private var hayNuevaLista = false

    private var debugVisible = false
    private lateinit var debugContainer: View
    private lateinit var debugText: TextView

    /**
     * Recent error lines for the debug panel. Download and image threads append to it, so every
     * access is synchronized.
     */
    private val errorLogs = mutableListOf<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)

        debugContainer = findViewById(R.id.debug_container)
        debugText = findViewById(R.id.debug_text)

        deviceIdText = findViewById(R.id.device_id_text)
        playerView = findViewById(R.id.player_view)
        imageView = findViewById(R.id.image_view)

        // Carpeta interna para guardar videos
        mediaDir = File(applicationContext.filesDir, "media")
        // The folder must exist before archivoLocal resolves names against it and before downloads
        // write into it.
        if (!mediaDir.exists()) mediaDir.mkdirs()
        // Inicializar ExoPlayer
        setupPlayer()
        // Obtener los medios
        val jsonLocal = cargarPlaylistLocal()
        // The cached list starts playing at once, so the screen is not blank while the server
        // request is pending.
        if (jsonLocal != null) {
            // A saved playlist that does not parse is passed over; the server's answer replaces it.
            try {
                procesarJson(jsonLocal)
                reproducirMedio(0)
            } catch (e: JSONException) {
                logError("CACHE", "Playlist local no válida", e)
            }
        }

        // Runs even when the cache was loaded. procesarJson only replaces the list when the
        // server's entries differ.
        obtenerMediosDesdeAPI()

        // Iniciar sincronización automática
        iniciarSyncAutomatico()
        // Shows "id - ID: <device id>". Each sync cycle overwrites this text.
        mostrarMensaje("id")
        // Inicializar botón debug
        val debugButton = findViewById<View>(R.id.debug_button)
        debugButton.setOnClickListener {
            toggleDebug()
        }
    }

    /**
     * trimIndent strips the shared indentation and the blank first and last lines, so the text is
     * an empty line, the label and then the id.
     */
    private fun mostrarDeviceId() {
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        deviceIdText.text = """
        
        ID DEL DISPOSITIVO:
        $deviceId
    """.trimIndent()
        deviceIdText.visibility = View.VISIBLE
    }

    private fun mostrarMensaje(texto: String) {
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        deviceIdText.text = "$texto - ID: $deviceId"
        deviceIdText.visibility = View.VISIBLE
    }

    private fun setupPlayer() {
        player = ExoPlayer.Builder(this).build()
        // Without this link the player decodes video but nothing appears on screen.
        playerView.player = player          // 🔴 CLAVE: conecta vista con player

        playerView.useController = false

        // Eventos de estado y error del reproductor
        player?.addListener(object : Player.Listener {
            // Images never go through ExoPlayer, so only a video ending should advance the list.
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_ENDED -> {
                        if (!currentIsImage) {
                            playNext()
                        }
                    }
                    // If the player reports READY while an image is on screen, the image timer is
                    // cancelled and started again with its full duration.
                    Player.STATE_READY -> {
                        if (currentIsImage) {
                            programarSiguienteSiEsImagen()
                        }
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("PLAYER", "Error: ${error.message}")

                // Moves on to the next item after 3 s, so a file that always fails does not hold
                // the list up.
                handler.postDelayed({
                    Log.d("PLAYER", "Pasando al siguiente")
                    playNext()
                }, 3000)
            }
        })
    }

    /**
     * An index outside the list is ignored. Both pending timers are cancelled first, so nothing
     * scheduled for the previous item can skip the new one.
     */
    private fun reproducirMedio(index: Int) {
        if (index !in mediosList.indices) return

        currentRunnable?.let { handler.removeCallbacks(it) }
        handler.removeCallbacks(reintentarSinArchivos)

        currentIndex = index

        val medio = mediosList[index]

        // Reported each time an item starts, whether it comes from a local copy or a stream.
        reportarEstado(medio)

        // Decided by file extension only.
        currentIsImage = esImagen(medio.foto)

        // Null when the name resolves outside the media folder. That item is then treated as not
        // downloaded and is streamed.
        val localFile = archivoLocal(medio.foto)

        // Prefers the downloaded copy and streams from the server only when it is missing. With no
        // copy and no network, the item is skipped; when no item has its copy, the list is tried
        // again 3 s later.
        val uri = if (localFile != null && localFile.exists()) {
            Uri.fromFile(localFile)
        } else {

            if (!hayInternet()) {
                Log.e("PLAYER", "Archivo no existe y no hay internet: ${medio.foto}")
                // Example: three items, only the third downloaded, and no network. Items one and
                // two each fall into playNext until the third plays. With no copies at all, the 3
                // s retry calls playNext again and again until a file or the network appears.
                if (mediosList.any { archivoLocal(it.foto)?.exists() == true }) {
                    playNext()
                } else {
                    handler.postDelayed(reintentarSinArchivos, 3000)
                }
                return
            }

            Uri.parse(BASE_MEDIA_URL + medio.foto)
        }

        try {

            if (currentIsImage) {

                Log.d("PLAYER", "Mostrando imagen ${medio.foto}")

                playerView.visibility = View.GONE
                imageView.visibility = View.VISIBLE

                if (localFile != null && localFile.exists()) {
                    // Clearing first makes the view load the URI again even when it is the same
                    // file as before.
                    imageView.setImageURI(null)
                    imageView.setImageURI(Uri.fromFile(localFile))
                } else {
                    // ImageView reads no http address, so the image is fetched on its own thread
                    // and shown if it is still the current item.
                    imageView.setImageURI(null)
                    Thread {
                        val bitmap = try {
                            URL(uri.toString()).openStream().use { BitmapFactory.decodeStream(it) }
                        } catch (e: IOException) {
                            logError("PLAYER", "Error cargando imagen ${medio.foto}", e)
                            null
                        }
                        runOnUiThread {
                            // The identity check drops a bitmap that arrives after the list has
                            // moved on. A failed download sets null, which leaves the view empty.
                            if (mediosList.getOrNull(currentIndex) === medio) imageView.setImageBitmap(bitmap)
                        }
                    }.start()
                }

                // The display time starts now, not when a streamed bitmap finally arrives.
                programarSiguienteSiEsImagen()

            } else {

                Log.d("PLAYER", "Reproduciendo video ${medio.foto}")

                imageView.visibility = View.GONE
                playerView.visibility = View.VISIBLE

                val mediaItem = MediaItem.fromUri(uri)

                player?.apply {

                    // Stopping and clearing leaves exactly one item in the player, so STATE_ENDED
                    // fires once per video.
                    stop()

                    clearMediaItems()

                    setMediaItem(mediaItem)

                    prepare()

                    playWhenReady = true
                }
            }

        } catch (e: Exception) {
            logError("PLAYER", "Error reproduciendo ${medio.foto}", e)
            Log.e("PLAYER", "Error reproduciendo ${medio.foto}")
            playNext()
        }
    }

    /**
     * Builds a JSON object with the device id, the local time as "yyyy-MM-dd HH:mm:ss", idmedios
     * and foto. It sends the object as "cambio" next to "dispo", and the reply is ignored.
     */
    private fun reportarEstado(medio: Medio) {
        try {
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())

            val objeto = JSONObject()
            objeto.put("device_id", deviceId)
            objeto.put("fecha", sdf.format(Date()))
            objeto.put("idmedio", medio.idmedios)
            objeto.put("archivo", medio.foto)

            val params = mapOf(
                "dispo" to deviceId,
                "cambio" to objeto.toString()
            )

            api.insertarDatos(params) { }

        } catch (e: Exception) {
            logError("API_POST", "Error enviando POST, estado: ${medio.foto}", e)
            Log.e("API_POST", "error")
        }
    }

    /**
     * From API 23 on, this checks the active network for the INTERNET capability. Older versions
     * fall back to NetworkInfo.isConnected.
     */
    private fun hayInternet(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            val info = cm.activeNetworkInfo
            return info != null && info.isConnected
        }
    }

    /**
     * The suffix match ignores case, e.g. "FOTO.JPG" is an image. Any other extension is handed to
     * ExoPlayer as a video.
     */
    private fun esImagen(foto: String): Boolean {

        val f = foto.lowercase()
        return f.endsWith(".jpg") || f.endsWith(".jpeg") ||
                f.endsWith(".png") || f.endsWith(".gif") || f.endsWith(".bmp")
    }

    /**
     * Works on currentIndex rather than a parameter, so it always times whatever item is current.
     */
    private fun programarSiguienteSiEsImagen() {

        if (currentIndex >= mediosList.size) {
            Log.e("PLAYER", "Índice fuera de rango para imagen")
            return
        }

        val medio = mediosList[currentIndex]

        // Evitar múltiples runnables acumulados
        currentRunnable?.let { handler.removeCallbacks(it) }

        try {

            // tiempo is in milliseconds. 5000 shows the image for 5 s, while 0 or a negative value
            // falls back to 10 s.
            val tiempo = if (medio.tiempo > 0) medio.tiempo else 10_000

            Log.d("PLAYER", "Mostrando imagen ${medio.foto} durante $tiempo ms")

            val runnable = Runnable {

                try {
                    Log.d("PLAYER", "Tiempo terminado para imagen ${medio.foto}")
                    playNext()
                } catch (e: Exception) {
                    Log.e("PLAYER", "Error avanzando desde imagen")
                    playNext()
                }
            }

            currentRunnable = runnable

            handler.postDelayed(runnable, tiempo.toLong())

        } catch (e: Exception) {

            Log.e("PLAYER", "Error programando imagen ${medio.foto}")
            logError("PLAYER", "Error reproduciendo imagen: ${medio.foto}")
            e.printStackTrace()

            playNext()
        }
    }

    /**
     * Example: with three items and currentIndex 2, nextIndex 3 is past the end, so playback
     * restarts at 0 and a pending new-list flag is cleared. An empty list does nothing.
     */
    private fun playNext() {

        if (mediosList.isEmpty()) return

        val nextIndex = currentIndex + 1

        if (nextIndex < mediosList.size) {
            reproducirMedio(nextIndex)
        } else {

            if (hayNuevaLista) {
                Log.d("PLAYER", "Cargando nueva lista sincronizada")
                hayNuevaLista = false
                reproducirMedio(0)
            }

            else if (isLoopingEnabled) {
                reproducirMedio(0)
            }
        }
    }

    /**
     * The first check comes 60 s after start. Each run re-posts itself even after an exception,
     * and the loop stops only when onDestroy clears the handler.
     */
    private fun iniciarSyncAutomatico() {

        val syncRunnable = object : Runnable {
            override fun run() {
                try {

                    // Mostrar estado de conexión
                    if (hayInternet()) {
                        mostrarMensaje("🌐 HAY INTERNET - Conectado al servidor")
                    } else {
                        mostrarMensaje("📡 NO HAY INTERNET - Modo offline")
                    }

                    // Consultar la API en cada ciclo
                    Log.d("SYNCRONIZACION", "Consultando API")
                    obtenerMediosDesdeAPI()

                } catch (e: Exception) {
                    logError("SINCRONIZACION", "Error sincronizando: ",e)
                    Log.e("SYNCRONIZACION", "Error en sincronización", e)
                }
                handler.postDelayed(this, 60_000)
            }
        }

        handler.postDelayed(syncRunnable, 60_000)
    }

    /**
     * An empty body or the literal "null" counts as no server: the saved playlist is reapplied, or
     * else the list in memory keeps playing. A body that fails to parse throws before
     * guardarPlaylistLocal, so the saved copy is kept.
     */
    private fun obtenerMediosDesdeAPI() {
        api.getDatos(this) { response ->
            runOnUiThread {
                try {
                    Log.d("API", "Respuesta: $response")

                    if (response.isEmpty() || response == "null") {
                        Log.e("API", "Sin conexión con servidor")
                        val jsonLocal = cargarPlaylistLocal()

                        if (jsonLocal != null) {
                            Log.d("CACHE", "Usando playlist local")
                            procesarJson(jsonLocal)
                            return@runOnUiThread
                        }

                        if (mediosList.isNotEmpty()) {
                            Log.d("SYNC", "Modo offline usando memoria")
                            return@runOnUiThread
                        }

                        return@runOnUiThread
                    }

                    procesarJson(response)

                    // Guardar playlist local, once it has been read without error
                    guardarPlaylistLocal(response)

                } catch (e: Exception) {
                    Log.e("API", "Error procesando respuesta", e)
                    logError("API", "Error API ", e)
                    // fallback si algo falla
                    if (mediosList.isNotEmpty()) {
                        Log.d("SYNC", "Error API pero hay contenido local")
                        return@runOnUiThread
                    }
                }
            }
        }
    }

    // Descarga en segundo plano los medios que aún no están guardados
    private fun descargarMedios() {
        // Runs off the main thread because it does network I/O. A file that already exists under
        // the same name is never fetched again, even if the server copy changes. The download goes
        // to a ".part" file first, renamed only once complete, so a partial copy never counts.
        Thread {
            // The list is read once when the loop starts, so a list replaced during downloads does
            // not affect this pass.
            for (medio in mediosList) {
                try {
                    val localFile = archivoLocal(medio.foto)
                    if (localFile == null) {
                        logError("DOWNLOAD", "Nombre de archivo no válido: ${medio.foto}")
                        continue
                    }
                    if (!localFile.exists()) { // Evita repetir descargas
                        val url = URL(BASE_MEDIA_URL + medio.foto)
                        val connection = url.openConnection()
                        val parcial = File(localFile.path + ".part")
                        connection.getInputStream().use { input ->
                            FileOutputStream(parcial).use { output -> input.copyTo(output) }
                        }
                        // Only after this rename does the file exist under its real name, where
                        // archivoLocal(...).exists() sees it.
                        parcial.renameTo(localFile)
                        Log.d("DOWNLOAD", "Descargado ${medio.foto}")
                    }
                } catch (e: Exception) {
                    logError("PLAYER", "Error descargando ${medio.foto}", e)
                    Log.e("DOWNLOAD", "Error ${medio.foto}")
                }
            }
        }.start()
    }

    /**
     * Both paths are made canonical and the result must lie strictly inside the media folder.
     * "a.mp4" resolves to media/a.mp4, while "../playlist.json" resolves to filesDir/playlist.json
     * and returns null.
     */
    private fun archivoLocal(nombre: String): File? {
        return try {
            val base = mediaDir.canonicalFile
            val file = File(base, nombre).canonicalFile
            if (file.path.startsWith(base.path + File.separator)) file else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Deletes any top-level entry in the media folder whose name does not exactly match a foto in
     * the current list, leftover ".part" files included.
     */
    private fun limpiarArchivosNoUsados() {
        val files = mediaDir.listFiles() ?: return
        val nombresValidos = mediosList.map { it.foto }
        for (file in files) {
            if (!nombresValidos.contains(file.name)) {
                file.delete()
                Log.d("MEDIA", "Eliminado ${file.name}")
            }
        }
    }

    /**
     * Stored in filesDir, outside the media folder, so the cleanup never deletes it.
     */
    private fun guardarPlaylistLocal(json: String) {
        try {
            val file = File(filesDir, "playlist.json")
            file.writeText(json)
            Log.d("CACHE", "Playlist guardada localmente")
        } catch (e: Exception) {
            logError("LISTA LOCAL","Error guardando lista local", e)
            Log.e("CACHE", "Error guardando playlist local", e)
        }
    }

    /**
     * Returns null both when the file is missing and when reading fails.
     */
    private fun cargarPlaylistLocal(): String? {
        return try {
            val file = File(filesDir, "playlist.json")
            if (file.exists()) {
                Log.d("CACHE", "Cargando playlist local")
                file.readText()
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("CACHE", "Error leyendo playlist local", e)
            null
        }
    }

    /**
     * A malformed array or a missing key throws JSONException before mediosList is touched, so the
     * old list stays. Items keep array order, and orden is stored but never used for sorting.
     */
    private fun procesarJson(response: String) {
        if (response.isBlank()) return
        val jsonArray = JSONArray(response)
        val nuevaLista = mutableListOf<Medio>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)

            val medioCompleto = Medio(
                idmedios = obj.getInt("idmedios"),
                foto = obj.getString("foto"),
                tiempo = obj.getInt("tiempo"),
                orden = obj.getInt("orden"),
                estado = obj.getString("estado")
            )
            nuevaLista.add(medioCompleto)
        }
        // Filtramos estado "n"
        val listaFiltrada = nuevaLista.filter { it.estado == "n" }
        // Lists compare element by element using Medio's equals. When they match, nothing below
        // runs.
        if (listaFiltrada != mediosList) {
            Log.d("SYNC", "Lista actualizada")
            mediosList = listaFiltrada
            // Descargar nuevos archivos
            descargarMedios()
            // Limpiar archivos no usados
            limpiarArchivosNoUsados()
            // Activar bandera
            hayNuevaLista = true
            // Si no está reproduciendo nada iniciar inmediatamente
            if (player?.isPlaying != true && currentIndex == 0) {
                reproducirMedio(0)
            }
        }
    }

    /**
     * Writes to logcat and to the buffer shown by toggleDebug. The exception's message is appended
     * when one is given.
     */
    private fun logError(tag: String, mensaje: String, e: Exception? = null) {
        val log = if (e != null)
            "$tag: $mensaje -> ${e.message}"
        else
            "$tag: $mensaje"

        Log.e(tag, log)

        // Caps the buffer at 51 entries by dropping the oldest first. Download threads log too.
        synchronized(errorLogs) {
            if (errorLogs.size > 50) errorLogs.removeAt(0)
            errorLogs.add(log)
        }
    }

    /**
     * The text is captured when the panel opens and is not refreshed while it stays visible.
     */
    private fun toggleDebug() {
        debugVisible = !debugVisible

        if (debugVisible) {
            val logs = synchronized(errorLogs) { if (errorLogs.isEmpty()) {
                "SIN ERRORES"
            } else {
                errorLogs.joinToString("\n\n")
            } }

            debugText.text = logs
            debugContainer.visibility = View.VISIBLE

        } else {
            debugContainer.visibility = View.GONE
        }
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {

        // Returning true consumes the key, so volume-up toggles the panel and does not change the
        // volume.
        if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP) {
            toggleDebug()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Only the video and the image timer stop. The sync loop and any pending retry stay posted.
     */
    override fun onPause() {
        super.onPause()
        player?.pause()
        currentRunnable?.let { handler.removeCallbacks(it) }
    }

    /**
     * Removes every pending task, the sync loop included, before the player is released.
     */
    override fun onDestroy() {
        super.onDestroy()

        handler.removeCallbacksAndMessages(null)

        player?.release()
    }

    /**
     * An image gets a fresh timer with its full duration, and a paused video resumes. This also
     * runs right after onCreate.
     */
    override fun onResume() {
        super.onResume()

        Log.d("LIFECYCLE", "App resumed")

        if (mediosList.isNotEmpty()) {

            if (currentIsImage) {
                programarSiguienteSiEsImagen()
            } else {
                player?.play()
            }
        }
    }
}
