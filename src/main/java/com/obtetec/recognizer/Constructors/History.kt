package com.obtetec.recognizer.Constructors

/** One saved recognition, as DatabaseHelper.getH reads it back. */
data class History(
    val id: Int,
    val urlPhoto: String,
    val iscr: String,
    val title: String,
    val artist: String,
    val spotify_id: String,
    val deezer_id: String,
    val youtube_id: String,
    val apple_music: String,
    val findDate: String
)
