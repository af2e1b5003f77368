/*
 * Builds an artist-info screen that loads the artist's top tracks and a biography from two web
 * APIs at once and fills the views when each reply arrives. onCreateView inflates the layout,
 * looks up the views, builds the coroutine scope and starts both loaders, and onViewCreated then
 * sets the title and the Spotify button. Each loader wraps one Volley StringRequest in a
 * suspending call on the IO dispatcher, parses the reply into a song list or a bio string, and
 * switches to the main thread to update views only while the fragment is added. onDestroyView
 * cancels the scope, and that cancellation also cancels the pending Volley requests.
 */
package com.obtetec.recognizer.Fragments

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.obtetec.recognizer.Class.AdapterSong
import com.obtetec.recognizer.Constructors.Song
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.R
import com.obtetec.recognizer.activities.Main

import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FragmentArtist : Fragment() {
    // Views
    private var _binding: View? = null
    private val binding get() = _binding
    var ArtistName: TextView? = null
    var txFully: TextView? = null
    var txBio: TextView? = null
    var TopSongs: TextView? = null
    var CopyRight: TextView? = null
    var readMore: ImageView? = null
    var listenSpotify: Button? = null
    var recycleSongs: RecyclerView? = null
    var adapterSong: AdapterSong? = null
    /**
     * Read by the read-more click listener and flipped by readMore, so it records which of the
     * short and full bio texts the next click shows.
     */
    var currentState = false

    // Coroutine related
    private val errorHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e("Fragment_Artist", "Coroutine error", throwable)
    }

    /**
     * Adding SupervisorJob replaces the lifecycle Job in this context, so the view lifecycle no
     * longer cancels this scope; the cancel() in onDestroyView is what stops it. One failing child
     * does not cancel its siblings, and uncaught errors go to errorHandler. onCreateView builds it
     * anew for each view.
     */
    private lateinit var fragmentScope: CoroutineScope

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = inflater.inflate(R.layout.tabbed_dialog_info, container, false)
        // Must run after the inflate above, because the lookups read binding and would all give
        // null before it.
        initializeViews()
        fragmentScope = viewLifecycleOwner.lifecycleScope + SupervisorJob() + errorHandler

        // Missing keys fall back to empty strings, so both loaders still run and build URLs with
        // an empty id or name.
        arguments?.let { bundle ->
            val artistId = bundle.getString("song_artist_id", "")
            val artistName = bundle.getString("artist_name", "")

            fragmentScope.launch {
                try {
                    // Both requests start before either is awaited, so the total wait is about
                    // that of the slower reply; each loader catches its own exceptions, so one
                    // failing does not stop the other from updating its views.
                    coroutineScope {
                        val tracksDeferred = async { loadArtistTopTracks(artistId) }
                        val descriptionDeferred = async { loadArtistDescription(artistName) }
                        tracksDeferred.await()
                        descriptionDeferred.await()
                    }
                } catch (e: Exception) {
                    Log.e("Fragment_Artist", "Error loading artist data", e)
                }
            }
        }
        return _binding
    }

    private fun initializeViews() {
        txBio = binding?.findViewById(R.id.bio)
        txFully = binding?.findViewById(R.id.read_more_lastfm)
        readMore = binding?.findViewById(R.id.show_more)
        ArtistName = binding?.findViewById(R.id.title)
        TopSongs = binding?.findViewById(R.id.topTracksTitle)
        recycleSongs = binding?.findViewById(R.id.recycler_view)
        CopyRight = binding?.findViewById(R.id.copyRight)
        listenSpotify = binding?.findViewById(R.id.listenOnBtn)
    }

    /**
     * Tries the Spotify app URI first and falls back to the web URL when no activity handles it; a
     * null or empty id, or a second failure, shows a toast.
     */
    private fun openSpotifyArtist(artistID: String?) {
        if (!isAdded) return

        try {
            val validArtistId = artistID?.takeIf { it.isNotEmpty() }

            if (validArtistId != null) {
                val spotifyUri = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("spotify:artist:$validArtistId")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                val spotifyUrl = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://open.spotify.com/artist/$validArtistId")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                try {
                    startActivity(spotifyUri)
                } catch (e: ActivityNotFoundException) {
                    // Runs only when ActivityNotFoundException is thrown for the app URI, such as
                    // when the Spotify app is not installed.
                    try {
                        startActivity(spotifyUrl)
                    } catch (exception: Exception) {
                        Log.e("Fragment_Artist", "Error opening web browser", exception)
                        showErrorToast()
                    }
                }
            } else {
                showErrorToast()
            }
        } catch (exception: Exception) {
            Log.e("Fragment_Artist", "Error opening Spotify", exception)
            showErrorToast()
        }
    }

    private fun showErrorToast() {
        if (isAdded) {
            Toast.makeText(requireContext(), "Unable to open Spotify", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupSpotifyButton() {
        listenSpotify?.setOnClickListener {
            // A null id makes the click do nothing, while an empty id reaches openSpotifyArtist
            // and shows the error toast.
            arguments?.getString("song_artist_id")?.let {
                openSpotifyArtist(it)
            }
        }
    }

    /**
     * Returns nothing to the caller; its result appears only as a change to the track list views.
     */
    private suspend fun loadArtistTopTracks(artistId: String) =
        withContext(Dispatchers.IO) {
            val url = "${AppConfig.spotifyApiBase}/v1/artists/$artistId/top-tracks?country=us"

            try {
                // Suspends until the Volley callback resumes it with the body, or with null on a
                // network error, so a failed request skips parsing and leaves the list hidden.
                suspendCancellableCoroutine<String?> { continuation ->
                    val queue = Volley.newRequestQueue(requireContext())
                    // Each call builds its own request queue and stops it as soon as the single
                    // response or error arrives.
                    val stringRequest = createSpotifyRequest(url) { response, error ->
                        queue.stop()
                        if (error != null) {
                            Log.e("Fragment_Artist", "Error loading tracks", error)
                            // The empty trailing lambda is the onCancellation handler of resume,
                            // so a value that arrives after cancellation is simply dropped.
                            continuation.resume(null) { }
                        } else {
                            continuation.resume(response) { }
                        }
                    }

                    // Runs when the scope is cancelled while the request is pending, so the
                    // request and its queue are stopped.
                    continuation.invokeOnCancellation {
                        stringRequest.cancel()
                        queue.cancelAll { true }
                        queue.stop()
                    }

                    queue.add(stringRequest)
                }?.let { response ->
                    val tracks = processTracksResponse(response)
                    // Views may be touched only on the main thread, and the fragment may have been
                    // detached while the request was in flight.
                    withContext(Dispatchers.Main) {
                        if (isAdded) updateRecyclerView(tracks)
                    }
                }
            } catch (e: Exception) {
                Log.e("Fragment_Artist", "Error in loadArtistTopTracks", e)
            }
        }

    /**
     * Follows the same suspend, parse and main-thread update steps as loadArtistTopTracks, but for
     * the Last.fm biography.
     */
    private suspend fun loadArtistDescription(artistName: String) =
        withContext(Dispatchers.IO) {
            val url = buildLastFmUrl(artistName)

            try {
                suspendCancellableCoroutine<String?> { continuation ->
                    val queue = Volley.newRequestQueue(requireContext())
                    val stringRequest = createLastFmRequest(url) { response, error ->
                        queue.stop()
                        if (error != null) {
                            Log.e("Fragment_Artist", "Error loading description", error)
                            continuation.resume(null) { }
                        } else {
                            continuation.resume(response) { }
                        }
                    }

                    continuation.invokeOnCancellation {
                        stringRequest.cancel()
                        queue.cancelAll { true }
                        queue.stop()
                    }

                    queue.add(stringRequest)
                }?.let { response ->
                    val description = processDescriptionResponse(response)
                    withContext(Dispatchers.Main) {
                        if (isAdded) updateDescription(description)
                    }
                }
            } catch (e: Exception) {
                Log.e("Fragment_Artist", "Error in loadArtistDescription", e)
            }
        }

    override fun onDestroyView() {
        // Cancelling first runs the invokeOnCancellation blocks of both loaders before the root
        // view reference is dropped.
        fragmentScope.cancel()
        _binding = null
        super.onDestroyView()
    }

    /**
     * A new adapter is made for each result; an empty list still shows the top-tracks title and
     * the Spotify button.
     */
    private fun updateRecyclerView(songs: ArrayList<Song>) {
        if (!isAdded) return

        adapterSong = AdapterSong(requireContext(), songs)
        recycleSongs?.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null
            adapter = adapterSong
        }
        TopSongs?.visibility = View.VISIBLE
        listenSpotify?.visibility = View.VISIBLE
    }

    /**
     * Runs after onCreateView returned the view, so the fields set in initializeViews are ready
     * here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.getString("artist_name")?.let { artistName ->
            ArtistName?.text = artistName
        }
        setupSpotifyButton()
    }

    /**
     * A JSONException, such as a missing "tracks" array, stops the loop and returns the songs
     * parsed so far, which may be none.
     */
    private fun processTracksResponse(jsonResponse: String): ArrayList<Song> {
        val songs = arrayListOf<Song>()
        try {
            val jsonObject = JSONObject(jsonResponse)
            val tracksArray = jsonObject.getJSONArray("tracks")

            for (i in 0 until tracksArray.length()) {
                val songObject = tracksArray.getJSONObject(i)
                val song =
                    parseSongFromJson(songObject)
                songs.add(song)
            }
        } catch (e: JSONException) {
            Log.e("Fragment_Artist", "Error processing tracks response", e)
        }

        return songs

    }


    /**
     * Each field has its own fallback to an empty string, so one missing or malformed field does
     * not drop the whole track.
     */
    private fun parseSongFromJson(track: JSONObject): Song {
        val imgUrl = try {
            track.getJSONObject("album").getJSONArray("images")
                .getJSONObject(0).getString("url")
        } catch (e: Exception) {
            ""
        }
        val songName = try {
            track.getString("name")
        } catch (e: Exception) {
            ""
        }
        val previewUrl = try {
            // org.json returns the text "null" for a JSON null, and that text is mapped to an
            // empty preview URL here.
            val url = track.getString("preview_url")
            if (url == "null") "" else url
        } catch (e: Exception) {
            ""
        }
        val artists = try {
            val artistsList = track.getJSONArray("artists")
            buildArtistString(artistsList)
        } catch (e: Exception) {
            ""
        }
        val songId = try {
            track.getString("id")
        } catch (e: Exception) {
            ""
        }

        return Song(
            imgUrl,
            previewUrl,
            songName,
            artists,
            songId,
            false
        )
    }
    /**
     * Joins artist names with a middle dot, e.g. names "A" and "B" give "A · B"; an entry without
     * "name" throws, and the caller then uses an empty string.
     */
    private fun buildArtistString(artists: JSONArray): String {
        return buildString {
            for (j in 0 until artists.length()) {
                val artist = artists.getJSONObject(j)
                if (j > 0) append(" \u00b7 ")
                append(artist.getString("name"))
            }
        }
    }

    /**
     * Returns null for an empty body or a reply without "artist", so updateDescription leaves the
     * views unchanged; a missing or empty bio or a parse error gives the fallback text, which is
     * shown.
     */
    private fun processDescriptionResponse(response: String): String? {
        return try {
            if (response.isEmpty()) {
                Log.w(ContentValues.TAG, "Empty response received from Last.fm API")
                return null
            }

            val jsonObject = JSONObject(response)

            if (!jsonObject.has("artist")) {
                Log.w(ContentValues.TAG, "No artist data in response: $response")
                return null
            }

            val artistObject = jsonObject.getJSONObject("artist")
            val bioObject = artistObject.optJSONObject("bio")
            // optJSONObject and optString give null or an empty string instead of throwing when
            // "bio" or "content" is missing.
            val content = bioObject?.optString("content") ?: ""

            if (content.isNotEmpty()) {
                content
            } else {
                "Artist bio unvailable"
            }

        } catch (je: JSONException) {
            Log.e(ContentValues.TAG, "Error  artist description", je)
            "Artist bio unvailable" // Fallback state
        } catch (e: Exception) {
            Log.e(ContentValues.TAG, "Unexpected error processing artist description", e)
            "Artist bio unvailable" // Fallback state
        }
    }

    /**
     * Fills both bio views with the same text; txBio's visibility is left as the layout sets it,
     * and the arrow shows only when there is text.
     */
    private fun updateDescription(content: String?) {
        if (!isAdded) return

        content?.let {
            txBio?.text = it
            txFully?.text = it
            txFully?.visibility = View.VISIBLE
            readMore?.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // currentState is read at click time and passed in, and readMore then flips
                    // it, so clicks alternate between the two branches.
                    readMore(currentState)
                }
            }
        }
    }

    /**
     * Starting from false, the first click gets close false, shows txBio, hides txFully and turns
     * the arrow to 180 degrees; the second click gets true and reverses this.
     */
    fun readMore(close: Boolean) {
        currentState = !currentState
        if (close) {
            txBio?.visibility = View.GONE
            txFully?.visibility = View.VISIBLE
            readMore?.animate()?.rotation(0f)?.start()
        } else {
            txFully?.visibility = View.GONE
            txBio?.visibility = View.VISIBLE
            readMore?.animate()?.rotation(180f)?.start()
        }
    }


    /**
     * The callback gets exactly one non-null argument: the body on success or the VolleyError on
     * failure.
     */
    private fun createSpotifyRequest(
        url: String,
        callback: (String?, VolleyError?) -> Unit
    ): StringRequest {
        return object : StringRequest(
            Method.GET, url,
            Response.Listener { response -> callback(response, null) },
            Response.ErrorListener { error -> callback(null, error) }
        ) {
            // Sends the bearer token held in Main.tokenCompanion, read each time the headers are
            // built.
            override fun getHeaders(): Map<String, String> {
                return mapOf(
                    "Authorization" to "Bearer " + Main.tokenCompanion,
                    "Content-Type" to "application/x-www-form-urlencoded; charset=UTF-8",
                    "Host" to "api.spotify.com",
                    "Connection" to "Keep-Alive"
                )
            }
        }
    }

    /**
     * Same callback contract as createSpotifyRequest, but with only a Content-Type header and no
     * authorization.
     */
    private fun createLastFmRequest(
        url: String,
        callback: (String?, VolleyError?) -> Unit
    ): StringRequest {
        return object : StringRequest(
            Method.GET, url,
            Response.Listener { response -> callback(response, null) },
            Response.ErrorListener { error -> callback(null, error) }
        ) {
            override fun getHeaders(): Map<String, String> {
                return mapOf("Content-Type" to "application/json; utf-8")
            }
        }
    }

    /**
     * The lang parameter comes from the device locale, e.g. "en"; an artist named "Daft Punk"
     * gives "&artist=Daft+Punk".
     */
    private fun buildLastFmUrl(artistName: String): String {
        // URL-encode the name; spaces become '+'
        return "${AppConfig.lastFmApiBase}/2.0/?" +
                "method=artist.getInfo" +
                "&api_key=YOUR_LASTFM_API_KEY" +
                "&artist=${URLEncoder.encode(artistName, "UTF-8")}" +
                "&format=json" +
                "&lang=${Locale.getDefault().language}"
    }

}
