/*
 * Shows an artist profile screen and hosts the single song preview player that song rows drive
 * through playPreview and stopPreview. onCreate reads the song and artist from the intent extras
 * and adds the album tab. It then fetches the artist JSON from the Spotify Web API, adds the
 * artist tab and attaches the pager. Preview state lives in three fields: mediaPlayer, handler and
 * runnable. All three are set in initializeNewPlayer, cleared in Remove and guarded by
 * mediaPlayerLock. Page changes, the back button and the resume, restart, pause and destroy
 * callbacks all tear the preview down.
 */
package com.obtetec.recognizer.activities

import android.annotation.SuppressLint
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2

import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.obtetec.recognizer.Class.AdapterSong
import com.obtetec.recognizer.Class.ViewPagerAdapter
import com.obtetec.recognizer.Fragments.FragmentAlbum
import com.obtetec.recognizer.Fragments.FragmentArtist
import com.obtetec.recognizer.Helpers.AppBarStateChangeListener
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.R
import com.obtetec.recognizer.databinding.ActivityArtistProfileBinding

import coil.load

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ArtistProfile : AppCompatActivity() {
    lateinit var binding: ActivityArtistProfileBinding
    /**
     * These four stay empty strings when the intent carries no extras.
     */
    var p_name: String = ""
    var p_artist: String = ""
    var p_artist_id: String = ""
    var p_spotiID: String = ""
    lateinit var adapter: ViewPagerAdapter
    /**
     * loadProfile titles the first tab SINGLE only for exactly "single"; any other value gives
     * ALBUM.
     */
    var type: String = "single"

    private lateinit var fragment_album: FragmentAlbum
    lateinit var fragment_artist: FragmentArtist

    /**
     * The player, handler and runnable are set together in initializeNewPlayer and nulled together
     * in Remove's finally block, so at most one preview is referenced at a time.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var handler: Handler? = null
    private var runnable: Runnable? = null
    /**
     * This handler carries only the delayed start posted by CreatePlayer, so removing all its
     * messages in Remove drops a start that is still pending.
     */
    private val startHandler = Handler(Looper.getMainLooper())
    /**
     * JVM monitors are reentrant, so Remove can take this lock again when a caller such as
     * stopPreview or a listener already holds it.
     */
    private val mediaPlayerLock = Any() // Для глобальной синхронизации

    /**
     * Both viewHolder and adapterSong must be non-null, or the !! throws NullPointerException
     * before any player is touched.
     */
    fun playPreview(viewHolder: AdapterSong.ViewHolder?, adapterSong: AdapterSong?, urlSong: String?, position: Int) {
        CreatePlayer(viewHolder!!, adapterSong!!, urlSong, position)
    }

    fun stopPreview() {
        synchronized(mediaPlayerLock) {
            Remove()
        }
    }

    /**
     * For example, after two taps 50 ms apart, the second call's Remove cancels the first pending
     * start, so only the second player is ever created.
     */
    fun CreatePlayer(viewHolder: AdapterSong.ViewHolder, adapterSong: AdapterSong, urlSong: String?, position: Int) {
        // Remove runs now, under the lock, but initializeNewPlayer runs 100 ms later on the main
        // thread, outside this lock, unless a Remove in between drops it.
        synchronized(mediaPlayerLock) {
            // Обязательно сначала удаляем предыдущий player
            Remove()

            // Добавляем небольшую задержку перед созданием нового player
            startHandler.postDelayed({
                initializeNewPlayer(viewHolder, adapterSong, urlSong, position)
            }, 100)
        }
    }

    /**
     * The fields are assigned before setDataSource, so if setDataSource or prepareAsync throws,
     * Remove in the catch still finds and releases newPlayer.
     */
    private fun initializeNewPlayer(holder: AdapterSong.ViewHolder, adapterSong: AdapterSong, previewUrl: String?, pos: Int) {
        try {
            val localHandler = Handler(Looper.getMainLooper())
            val newPlayer = MediaPlayer().apply {
                setAudioStreamType(AudioManager.STREAM_MUSIC)
            }

            // The runnable captures the local player and handler rather than the fields, so it
            // keeps polling the player it was built for.
            val localRunnable = createProgressRunnable(newPlayer, holder, localHandler, adapterSong, pos)

            // Устанавливаем все компоненты
            handler = localHandler
            mediaPlayer = newPlayer
            runnable = localRunnable

            // The listeners are attached before prepareAsync so that no prepared, error or
            // completion callback can be missed.
            setupMediaPlayerListeners(newPlayer, holder, adapterSong, pos)
            newPlayer.setDataSource(previewUrl)
            // prepareAsync returns at once; playback only begins in OnPreparedListener.
            newPlayer.prepareAsync()

        } catch (e: Exception) {
            Log.e("ArtistProfile", "Error initializing player", e)
            // Remove clears the fields, and RemoveMediaPlayer then lets the adapter reset this
            // row.
            Remove()
            adapterSong.RemoveMediaPlayer(holder, pos)
        }
    }

    /**
     * Each run copies currentPosition in milliseconds into the seek bar, whose max is the duration
     * in milliseconds, and reposts itself every 100 ms while playing. For example, a 30000 ms
     * preview gets about 300 updates. Once playback stops the runnable does not repost, so the
     * loop ends by itself.
     */
    private fun createProgressRunnable(
        player: MediaPlayer,
        holder: AdapterSong.ViewHolder,
        localHandler: Handler,
        adapterSong: AdapterSong,
        pos: Int
    ): Runnable {
        return object : Runnable {
            override fun run() {
                try {
                    synchronized(mediaPlayerLock) {
                        // On a released player, isPlaying throws IllegalStateException, and the
                        // catch turns that into a full teardown.
                        if (player.isPlaying) {
                            holder.seek.progress = player.currentPosition
                            localHandler.postDelayed(this, 100)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("ArtistProfile", "Error in progress runnable", e)
                    Remove()
                    adapterSong.RemoveMediaPlayer(holder, pos)
                }
            }
        }
    }

    private fun setupMediaPlayerListeners(
        player: MediaPlayer,
        holder: AdapterSong.ViewHolder,
        adapterSong: AdapterSong,
        pos: Int
    ) {
        // On prepare, the spinner gives way to the seek bar and play/pause becomes clickable.
        // Playback then starts, and the progress loop is kicked off with zero delay using the
        // handler and runnable read from the fields.
        player.setOnPreparedListener { mp ->
            try {
                synchronized(mediaPlayerLock) {
                    holder.seek.max = mp.duration
                    holder.progressTrack.visibility = View.GONE
                    holder.seek.visibility = View.VISIBLE
                    holder.playPause.isClickable = true
                    mp.start()
                    handler?.postDelayed(runnable!!, 0)
                }
            } catch (e: Exception) {
                Log.e("ArtistProfile", "Error in OnPreparedListener", e)
                Remove()
                adapterSong.RemoveMediaPlayer(holder, pos)
            }
        }

        player.setOnCompletionListener {
            synchronized(mediaPlayerLock) {
                // The progress loop is stopped before Remove releases the player and the adapter
                // resets the row.
                handler?.removeCallbacks(runnable!!)
                Remove()
                adapterSong.RemoveMediaPlayer(holder, pos)
            }
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener afterwards.
        player.setOnErrorListener { _, what, extra ->
            Log.e("ArtistProfile", "MediaPlayer Error: what=$what extra=$extra")
            synchronized(mediaPlayerLock) {
                Remove()
                adapterSong.RemoveMediaPlayer(holder, pos)
            }
            true
        }
    }

    /**
     * The teardown order is: drop the pending start, stop the progress loop, stop playback if it
     * is running, reset, then release. With no preview, handler is null, so runnable!! is never
     * evaluated and the apply block is skipped. A repeated call therefore only clears
     * startHandler.
     */
    private fun Remove() {
        synchronized(mediaPlayerLock) {
            try {
                startHandler.removeCallbacksAndMessages(null)
                handler?.removeCallbacks(runnable!!)
                mediaPlayer?.apply {
                    if (isPlaying) {
                        stop()
                    }
                    reset() // Сброс перед release
                    release()
                }
            } catch (e: Exception) {
                Log.e("ArtistProfile", "Error in Remove", e)
            } finally {
                handler = null
                runnable = null
                mediaPlayer = null
            }
        }
    }


    @SuppressLint("CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityArtistProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // The preview is stopped before the back press is dispatched.
        binding.optBack.setOnClickListener {
            stopPreview()
            onBackPressedDispatcher.onBackPressed()
        }

        fragment_album = FragmentAlbum()
        fragment_artist = FragmentArtist()

        // The album fragment receives the track id and token; the artist fragment's bundle is
        // built later in loadProfile.
        val extras = intent.extras
        if (extras != null) {
            p_name = extras.getString("song_name", "")
            p_artist = extras.getString("song_artist", "")
            p_artist_id = extras.getString("song_artist_id", "")
            p_spotiID = extras.getString("song_spotify_id", "")
            type = extras.getString("album_type", "single")
            val data = Bundle()
            data.putString("song_spotify_id", p_spotiID)
            data.putString("private_key", Main.tokenCompanion)
            fragment_album.arguments = data

            binding.txtSongName.text = p_name
            binding.txtSongArtist.text = p_artist
        }

        adapter = ViewPagerAdapter(this)

        binding.masterViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Switching tabs stops the preview, so a row in the tab being left does not keep
            // playing.
            override fun onPageSelected(position: Int) {
                stopPreview()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        binding.appbar.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                // The match is on the state's name string: EXPANDED and IDLE select both title
                // views, COLLAPSED deselects them, and any other name leaves them unchanged.
                when (state.name) {
                    "EXPANDED" -> {
                        binding.txtSongName.isSelected = true
                        binding.txtSongArtist.isSelected = true
                    }
                    "IDLE" -> {
                        binding.txtSongName.isSelected = true
                        binding.txtSongArtist.isSelected = true
                    }
                    "COLLAPSED" -> {
                        binding.txtSongName.isSelected = false
                        binding.txtSongArtist.isSelected = false
                    }
                }
            }
        })

        lifecycleScope.launch {
            // The request is tied to lifecycleScope, so destroying the activity cancels it through
            // invokeOnCancellation below.
            val apiUrl = "${AppConfig.spotifyApiBase}/v1/artists/$p_artist_id"
            loadProfile(apiUrl)
        }

    }

    /**
     * The result is the raw response body on success or null on a network error. In both cases the
     * ARTIST tab is added after the album tab, and the pager and tabs are attached.
     */
    private suspend fun loadProfile(apiUrl: String): String? = withContext(Dispatchers.IO) {

        val data = Bundle()
        data.putString("song_artist_id", p_artist_id)
        data.putString("private_key", Main.tokenCompanion)

        if (type == "single") {
            adapter.AddFragment(fragment_album, "SINGLE")
        } else {
            adapter.AddFragment(fragment_album, "ALBUM")
        }

        // Each call builds its own RequestQueue and stops it in whichever callback runs first.
        return@withContext suspendCancellableCoroutine { continuation ->
            val requestQueue = Volley.newRequestQueue(applicationContext)

            val stringRequest = object : StringRequest(Method.GET, apiUrl,
                { response ->
                    requestQueue.stop()
                    try {
                        // A missing "name" leaves artist_name unset, and an empty "images" array
                        // makes getJSONObject(0) throw. Both cases are ignored, so the header
                        // keeps its current image.
                        val jsonObject = response?.let { JSONObject(it) }
                        if (jsonObject != null) {
                            try {
                                data.putString("artist_name", jsonObject.getString("name"))
                            } catch (e: Exception) {

                            }

                            try {
                                val imageUrl =
                                    jsonObject.getJSONArray("images").getJSONObject(0).getString("url")
                                // The second crossfade call sets a 250 ms duration, and the same
                                // drawable serves as both placeholder and error image.
                                binding.imageViewHolder.load(imageUrl) {
                                    crossfade(true)
                                    crossfade(250)
                                    placeholder(R.drawable.no_artist_thum)
                                    error(R.drawable.no_artist_thum)
                                }
                            } catch (e: Exception) {

                            }
                        }

                        fragment_artist.arguments = data
                        adapter.AddFragment(fragment_artist, "ARTIST")

                        // The limit of 3 covers both tabs, so neither fragment is destroyed while
                        // swiping.
                        binding.masterViewPager.offscreenPageLimit = 3
                        binding.masterViewPager.adapter = adapter
                        // Tab titles come from the names passed to AddFragment, in the order the
                        // fragments were added.
                        TabLayoutMediator(
                            binding.tabLayout,
                            binding.masterViewPager
                        ) { tab, position ->
                            tab.text = adapter.getPageTitle(position)
                        }.attach()

                        binding.progressBar.visibility = View.GONE
                    } catch (e: org.json.JSONException) {

                    }

                    // This resume overload also takes a handler that runs if the coroutine is
                    // already cancelled.
                    continuation.resume(response) {
                        // Этот блок выполнится при отмене корутины
                    }
                },
                { error ->
                    requestQueue.stop()
                    Log.d("TAGD", "Error: $error")
                    // The artist fragment still gets the bundle here, but without artist_name,
                    // because no response was parsed.
                    fragment_artist.arguments = data
                    adapter.AddFragment(fragment_artist, "ARTIST")

                    binding.masterViewPager.offscreenPageLimit = 3
                    binding.masterViewPager.adapter = adapter
                    TabLayoutMediator(
                        binding.tabLayout,
                        binding.masterViewPager
                    ) { tab, position ->
                        tab.text = adapter.getPageTitle(position)
                    }.attach()

                    continuation.resume(null) {
                        // Этот блок выполнится при отмене корутины
                    }
                }) {
                // Every request sends the current token as a Bearer authorization header.
                override fun getHeaders(): Map<String, String> {
                    return mapOf(
                        "Authorization" to "Bearer ${Main.tokenCompanion}",
                        "Content-Type" to "application/x-www-form-urlencoded; charset=UTF-8",
                        "User-Agent" to "",
                        "Host" to "api.spotify.com",
                        "Connection" to "Keep-Alive"
                    )
                }
            }

            // On cancellation the request is cancelled, every queued request is dropped and the
            // queue is stopped.
            continuation.invokeOnCancellation {
                stringRequest.cancel()
                requestQueue.cancelAll { true }
                requestQueue.stop()
            }

            requestQueue.add(stringRequest)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Remove()
    }

    /**
     * Any preview left over is stopped before the activity returns to the foreground.
     */
    override fun onResume() {
        stopPreview()
        super.onResume()
    }

    override fun onRestart() {
        stopPreview()
        super.onRestart()
    }

    /**
     * Leaving the screen releases the player outright rather than just pausing it.
     */
    override fun onPause() {
        super.onPause()
        Remove()
    }
}
