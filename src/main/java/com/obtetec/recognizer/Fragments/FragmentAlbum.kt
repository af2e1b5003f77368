/*
 * Shows one album's details and track list, using the album id passed in the fragment arguments.
 * After the view is created, initializeAlbumLoad launches loadAlbum on a main-thread coroutine
 * scope. loadAlbum fetches the album JSON from the Spotify Web API through Volley, wrapped as a
 * suspending call. It then fills the title and release date, turns every track item into a Song
 * and hands the list to an AdapterSong. The listen button opens the same album id as a web link,
 * and onDestroyView cancels pending work and drops the view references.
 */
package com.obtetec.recognizer.Fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.obtetec.recognizer.Class.AdapterSong
import com.obtetec.recognizer.Constructors.Song
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.R
import com.obtetec.recognizer.activities.Main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject

class FragmentAlbum : Fragment() {
    private var progressLoading: ProgressBar? = null
    private var recycleSongs: RecyclerView? = null
    private var AlbumName: TextView? = null
    private var OutDate: TextView? = null
    private var CopyRight: TextView? = null
    private var listenSpotify: Button? = null

    private var adapterSong: AdapterSong? = null

    /**
     * This scope runs on the main thread with its own Job. onDestroyView cancels it, so pending
     * loads stop with the view, and puts a new one in its place for the next view.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Holds the inflated root view, which is set in onCreateView and cleared in onDestroyView, so
     * binding returns null whenever no view exists.
     */
    private var _binding: View? = null
    private val binding get() = _binding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment manager adds the returned view to the container, so attachToRoot stays
        // false.
        _binding = inflater.inflate(R.layout.tabbed_dialog_info, container, false)
        // Views are looked up first because setupListeners attaches its click handler to the
        // listenSpotify button found here.
        initializeViews()
        setupListeners()
        return binding
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This sets the click listener again on the same button and replaces the one from
        // onCreateView; the load starts only once the view exists.
        setupListeners()
        initializeAlbumLoad()
    }

    private fun initializeViews() {
        binding?.let { binding ->
            AlbumName = binding.findViewById(R.id.title)
            OutDate = binding.findViewById(R.id.releaseDate)
            recycleSongs = binding.findViewById(R.id.recycler_view)
            CopyRight = binding.findViewById(R.id.copyRight)
            listenSpotify = binding.findViewById(R.id.listenOnBtn)
            progressLoading = binding.findViewById(R.id.progressBar)


            recycleSongs?.apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(context)
                // With no item animator, the whole list appears at once when the adapter is set.
                itemAnimator = null
            }
        }
    }

    private fun setupListeners() {
        arguments?.getString("song_spotify_id")?.let { id ->
            listenSpotify?.setOnClickListener {
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://open.spotify.com/album/$id")
                    ).apply {
                        // NEW_TASK lets the target app or browser open in its own task.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    // startActivity throws when no app can handle the link; the error is logged
                    // and the fragment stays as it is.
                    Log.e("Fragment_Album", "Error opening Spotify link", e)
                }
            }
        }
    }

    private fun initializeAlbumLoad() {
        // The argument is used as the album id in the API path, for example spotifyApiBase +
        // "/v1/albums/abc".
        val songId = arguments?.getString("song_spotify_id")
        if (songId != null) {
            coroutineScope.launch {
                loadAlbum("${AppConfig.spotifyApiBase}/v1/albums/$songId")
            }
        }
    }

    private suspend fun loadAlbum(apiURL: String) {
        // Returning early while detached keeps requireContext below from throwing.
        if (!isAdded) return

        try {
            val content = ArrayList<Song>()
            val track = withContext(Dispatchers.IO) {
                // Bridges the Volley callback into the coroutine; a failed request yields null
                suspendCancellableCoroutine<String?> { continuation ->
                    if (!isAdded) {
                        continuation.cancel()
                        return@suspendCancellableCoroutine
                    }

                    // Each load creates its own request queue; both callbacks and the cancellation
                    // handler stop it, so it does not outlive the request.
                    val queue = Volley.newRequestQueue(requireContext())
                    val request = object : StringRequest(
                        Request.Method.GET,
                        apiURL,
                        { response -> queue.stop(); continuation.resume(response) { } },
                        { error ->
                            queue.stop()
                            Log.e("Fragment_Album", "Error: $error")
                            continuation.resume(null) { }
                        }
                    ) {
                        override fun getHeaders(): MutableMap<String, String> = hashMapOf(
                            "Authorization" to "Bearer ${Main.tokenCompanion}",
                            "Content-Type" to "application/x-www-form-urlencoded; charset=UTF-8",
                            "User-Agent" to "",
                            "Host" to "api.spotify.com",
                            "Connection" to "Keep-Alive"
                        )
                    }

                    // The tag lets the cancellation handler below remove this request from the
                    // queue.
                    request.setTag(TAG_ALBUM_REQUEST)
                    queue.add(request)
                    // This runs when the scope is cancelled in onDestroyView, so the pending
                    // request is dropped and its callback never resumes the coroutine.
                    continuation.invokeOnCancellation {
                        queue.cancelAll(TAG_ALBUM_REQUEST)
                        queue.stop()
                    }
                }
            }

            // A failed request resumed with null, so nothing is shown; malformed JSON throws here
            // and is logged by the outer catch.
            track?.let { response ->
                val trackObject = JSONObject(response)
                withContext(Dispatchers.Main) {
                    // The view may have been destroyed while the request was in flight, so the
                    // fragment is checked again before the UI is touched.
                    if (isAdded) {
                        updateAlbumInfo(trackObject)
                        processTracksData(trackObject, content)
                        updateRecyclerView(content)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Fragment_Album", "Error loading album", e)
        }
    }

    private fun updateAlbumInfo(trackObject: JSONObject) {
        try {
            // optString gives "" for a missing key; takeIf turns that into null, so the layout's
            // existing text is kept.
            val name = trackObject.optString("name")?.takeIf { it.isNotEmpty() }
            name?.let { AlbumName?.text = it }

            val release = trackObject.optString("release_date")?.takeIf { it.isNotEmpty() }
            release?.let {
                // The date view is made visible only when the response has a non-empty release
                // date.
                OutDate?.apply {
                    text = it
                    visibility = View.VISIBLE
                }
            }

        } catch (e: Exception) {
            Log.e("Fragment_Album", "Error updating album info", e)
        }
    }

    private fun processTracksData(trackObject: JSONObject, content: ArrayList<Song>) {
        try {
            // Tracks are read from tracks.items; if either level is missing, the list stays empty.
            val tracks = trackObject.optJSONObject("tracks")?.optJSONArray("items")

            val uriImage = try {
                val images = trackObject.optJSONArray("images")
                // The album's first image URL is shared by every song and falls back to "" when
                // there are no images.
                images?.optJSONObject(0)?.optString("url", "") ?: ""
            } catch (_: Exception) {
                ""
            }
            tracks?.let { tracksArray ->
                for (i in 0 until tracksArray.length()) {
                    tracksArray.optJSONObject(i)?.let { track ->
                        val songName = track.optString("name", "")
                        // optString turns a JSON null preview into the text "null", which is
                        // mapped to "" here.
                        val songPrev = track.optString("preview_url").takeIf { it != "null" } ?: ""
                        val artistTrack = track.optJSONArray("artists")?.let { artists ->
                            var artistCurrent = ""
                            for (j in 0 until artists.length()) {
                                // Artist names are joined with " · ", so artists A, B and C give
                                // "A · B · C"; a track with no artists array gets "".
                                artistCurrent = if (j == 0) {
                                    artists.optJSONObject(j).optString("name", "")
                                } else {
                                    "${artistCurrent} · ${artists.optJSONObject(j).optString("name", "")}"
                                }
                            }
                            artistCurrent

                        } ?: ""

                        // One Song is added per object in items, in API order; entries that are
                        // not objects are skipped by optJSONObject.
                        content.add(
                            Song(
                                uriImage,
                                songPrev,
                                songName,
                                artistTrack,
                                track.optString("id", ""),
                                false)
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Fragment_Album", "Error processing tracks", e)
        }
    }

    private fun updateRecyclerView(content: ArrayList<Song>) {
        if (!isAdded) return

        try {
            // Each successful load builds a new adapter over the parsed list and replaces any
            // earlier one.
            adapterSong = AdapterSong(requireContext(), content)

            recycleSongs?.adapter = adapterSong

            // The listen button is shown only after the track list has been attached.
            listenSpotify?.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.e("Fragment_Album", "Error updating RecyclerView", e)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the scope ends loadAlbum and its network request, and a fresh scope is
        // created so a later view can start a new load.
        coroutineScope.cancel()
        coroutineScope = CoroutineScope(Dispatchers.Main + Job())
        // Detaching the adapter and clearing these references drops the views of the destroyed
        // layout.
        recycleSongs?.adapter = null
        adapterSong = null
        _binding = null
    }

    companion object {
        /**
         * This tag marks the album request so it can be cancelled as a group.
         */
        private const val TAG_ALBUM_REQUEST = "album_request"
    }
}
