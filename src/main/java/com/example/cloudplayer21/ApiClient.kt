package com.example.cloudplayer21

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client of the mirrorDisplay server. Each call runs on a thread of its own and hands the response
 * body to the callback there; any failure (no connection, a status other than 200) gives "".
 */
class ApiClient {

    // The server's base URL: the system property cloudplayer.server, else the app's own server.
    val server: String = System.getProperty("cloudplayer.server", "https://media.example/mirrorDisplay/")

    fun getDatos(context: Context, callback: (String) -> Unit) {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        request("getDatos.php?dispo=" + URLEncoder.encode(deviceId ?: "", "UTF-8"), null, callback)
    }

    fun insertarDatos(params: Map<String, String?>, callback: (String) -> Unit) {
        val body = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8")
        }
        request("insertarDatos.php", body, callback)
    }

    private fun request(path: String, body: String?, callback: (String) -> Unit) {
        Thread {
            val response = try {
                val connection = URL(server + path).openConnection() as HttpURLConnection
                try {
                    if (body != null) {
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        connection.outputStream.use { it.write(body.toByteArray()) }
                    }
                    if (connection.responseCode == 200) {
                        connection.inputStream.bufferedReader().use { it.readText() }
                    } else {
                        ""
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                ""
            }
            callback(response)
        }.start()
    }
}
