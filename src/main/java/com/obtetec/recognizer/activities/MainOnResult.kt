/*
 * Turns an ACRCloud result string into track details on Main. The first match writes the title and
 * artist properties and the findedActivityIntent extras before loadWithTitle reads them. A JSON
 * failure instead resets the retry counters once acrCloudRequestCount reaches 2 and reports a null
 * result on the main dispatcher.
 */
package com.obtetec.recognizer.activities

import android.content.Intent
import android.util.Log
import com.acrcloud.rec.ACRCloudResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Uses only the first ACRCloud music match; its fields go into findedActivityIntent extras, then
 * loadWithTitle runs with "artist title". JSONException from bad JSON, missing metadata or metadata
 * without music takes the no-result path.
 */
internal suspend fun Main.handleAcrResult(
    results: ACRCloudResult,
    isrc: String?,
    releaseDate: String?,
    spotifyId: String?,
    deezerId: String?,
    youtubeId: String?,
    applemusic: String,
) {
    // Fields missing from the response keep the caller's values
    var iscr = isrc
    var release = releaseDate
    var spotify_id = spotifyId
    var deezer_id = deezerId
    var youtube_id = youtubeId
    val result = results.result
    var jsonObject: JSONObject?
    try {
        jsonObject = JSONObject(result)
        // getJSONObject throws JSONException when metadata is absent, which jumps straight to the
        // outer catch.
        val metadata: JSONObject = jsonObject.getJSONObject("metadata")
        if (metadata.has("music")) {
            val music: JSONArray = metadata.getJSONArray("music")
            //music.length() is the number of matches returned by ACRCloud
            if (music.length() > 0) {
                // From here jsonObject points at the first match, so every lookup below reads only
                // that match.
                jsonObject = music.getJSONObject(0)
                Log.d("acrcloud metadata ", jsonObject.toString())
                // Each field is read in its own try, so a missing key leaves just that one value
                // as it was.
                try {
                    val external_ids = jsonObject.getJSONObject("external_ids")
                    iscr = external_ids.getString("isrc")
                } catch (_: Exception) {
                }
                try {
                    title = jsonObject.getString("title")
                } catch (_: Exception) {
                }
                try {
                    val artists: JSONArray = jsonObject.getJSONArray("artists")
                    // Names are joined with " - ", so artists A and B give "A - B". A failure on
                    // the first name ends the loop and keeps the artist property from before.
                    for (i in 0..<artists.length()) {
                        val a: JSONObject = artists.getJSONObject(i)
                        if (i == 0) {
                            artist = a.getString("name")
                        } else {
                            artist += " - " + a.getString("name")
                        }
                    }

                } catch (_: Exception) {
                }

                try {
                    release = jsonObject.getString("release_date")
                } catch (e: Exception) {
                }
                // Without external_metadata none of the three ids change; inside it each service
                // is tried on its own.
                try {
                    val external_metadata = jsonObject.getJSONObject("external_metadata")
                    //spotify
                    try {
                        val spotify = external_metadata.getJSONObject("spotify")
                        val spotify_track = spotify.getJSONObject("track")
                        spotify_id = spotify_track.getString("id")
                        Log.d("spotify id",spotify_id.toString())
                    } catch (_: Exception) {
                    }
                    //deezer
                    try {
                        val deezer = external_metadata.getJSONObject("deezer")
                        val deezer_track = deezer.getJSONObject("track")
                        deezer_id = deezer_track.getString("id")
                    } catch (_: Exception) {
                    }
                    //youtube
                    try {
                        val youtube = external_metadata.getJSONObject("youtube")
                        youtube_id = youtube.getString("vid")
                    } catch (_: Exception) {
                    }
                } catch (_: Exception) {
                }

                // Values still null are stored as null extras, and the ISRC is sent under the key
                // "ISCR".
                findedActivityIntent.putExtra("ISCR", iscr)
                findedActivityIntent.putExtra("TITLE", title)
                findedActivityIntent.putExtra("ARTIST", artist)
                findedActivityIntent.putExtra("RELEASE", release)
                findedActivityIntent.putExtra("Spotify_ID", spotify_id)
                findedActivityIntent.putExtra("Deezer_ID", deezer_id)
                findedActivityIntent.putExtra("Youtube_ID", youtube_id)
                findedActivityIntent.putExtra("APPLEMUSICURL", applemusic)
            }
            // Also runs when the music array is empty. In that case it uses title and artist as
            // left by earlier calls, with no new extras.
            loadWithTitle("$artist $title")
        } else throw JSONException("no music in metadata")
    } catch (_: JSONException) {
        // The counters are cleared only from the second request on; below that they keep their
        // counts.
        if (acrCloudRequestCount >= 2) {
            noResultsCounts = 0
            acrCloudRequestCount = 0
        }
        // Only JSONException reaches this block, and other exceptions propagate to the caller. The
        // null result is delivered on the main dispatcher.
        withContext(Dispatchers.Main){
            resultOnMainThread(null)
        }
    }
}
