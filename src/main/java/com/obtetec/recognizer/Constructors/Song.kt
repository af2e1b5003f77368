package com.obtetec.recognizer.Constructors

/** One track row of the album and artist tabs; isPlaying marks the row whose preview plays. */
data class Song(
    val photoUrl: String,
    val preview_url: String?,
    val songName: String,
    val author: String,
    val spotifyID: String,
    var isPlaying: Boolean
)
