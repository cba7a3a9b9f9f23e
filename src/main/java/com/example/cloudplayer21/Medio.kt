package com.example.cloudplayer21

/** One playlist item as the server sends it; playlists are compared by value when a sync answers. */
data class Medio(
    val idmedios: Int,
    val foto: String,
    val tiempo: Int,
    val orden: Int,
    val estado: String
)
