/*
 * Shows the result screen for one identified song. It reads the song's identifiers and artwork
 * URLs from the launching intent, then paints the cover, the blurred background and the titles,
 * and looks the track up on the Spotify Web API to fill in album and artist data. The lookup runs
 * either by track ID or by ISRC search. Its Volley callback stores the album and artist IDs in
 * fields and in profileIntent, unhides the artist-profile button, schedules a delayed artist-image
 * request and writes a history row. A bottom sheet turns the same fields into YouTube, Spotify,
 * Deezer and Apple Music links, plus copy and share actions. Non-premium users see a native ad
 * with timed retries and an interstitial before the artist profile opens.
 */
package com.obtetec.recognizer.activities

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.RenderEffect
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope

import coil.load
import coil.transform.CircleCropTransformation

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obtetec.recognizer.R
import com.obtetec.recognizer.Helpers.ADS.NativeTemplateStyle
import com.obtetec.recognizer.Helpers.ADS.TemplateView
import com.obtetec.recognizer.Helpers.DatabaseHelper
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.Helpers.Utils.BlurTransformation
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.databinding.ActivityFindedBinding

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.getKoinScope

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fields below are filled from intent extras in onCreate and read later by the bottom sheet and
 * the response callbacks. When the intent carries no extras, they keep their empty defaults and
 * the lateinit URL fields stay unset.
 */
class Finded : AppCompatActivity() {
    lateinit var adLoader: AdLoader
    private lateinit var templateView: TemplateView
    lateinit var binding: ActivityFindedBinding

    lateinit var AppleMusicUrl: String
    private lateinit var SpotifyArtWorkUrl: String
    private lateinit var AppleArtWorkUrl: String

    /**
     * True when the launcher marked the screen as opened from the background. In that case no
     * native ad is requested and the artist-profile button skips the interstitial.
     */
    private var WasInBackground: Boolean = false

    /**
     * Set from the "Already" extra. When true, neither lookup callback writes a history row, so
     * the screen can be shown without adding a history entry.
     */
    var alreadyInHistory = false

    /**
     * Built in onCreate with name, artist and track ID. The lookup callbacks later overwrite
     * song_spotify_id with the album ID and add album_type and song_artist_id, so the profile
     * screen receives whatever has arrived before the tap.
     */
    lateinit var profileIntent: Intent
    lateinit var mDatabaseHelper: DatabaseHelper

    /**
     * Resolved from the Koin scope on first use under a lock. It supplies the shared preferences
     * and the interstitial ad helper used in onCreate.
     */
    private val mainDic: DIComponent by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get()
    }

    var searchID = ""
    var Title = ""
    var Artists = ""
    var Spotify_ID = ""
    var Deezer_ID = ""
    var Youtube_ID = ""
    /**
     * Album_ID is not read from the intent. It stays empty until a lookup response supplies the
     * album ID, and the Spotify button uses it only when there is no usable track ID.
     */
    var Album_ID = ""

    /**
     * Cover image URL: the Apple artwork URL, or the Spotify one when that is empty. It is shown
     * in three views and stored with each history row.
     */
    internal var generatedCover: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, and decor fitting is turned off so
        // content draws behind the system bars, with padding applied to mainLayout by
        // AppConfig.insetsViews.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityFindedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        AppConfig.insetsViews(
            binding.mainLayout,
            1,
            50,
            1,
            2
        )

        mDatabaseHelper = DatabaseHelper(applicationContext)
        val bundle = intent.extras
        // Without extras, only the back button and the animations are set up; no lookup, no ads
        // and no artist-profile handler.
        if (bundle != null) {
            alreadyInHistory = bundle.getBoolean("Already", false)
            // The ISRC arrives under the key "ISCR" and is later sent as the isrc filter of the
            // search request.
            searchID = bundle.getString("ISCR") ?: ""
            Title = bundle.getString("TITLE") ?: ""
            Artists = bundle.getString("ARTIST") ?: ""
            Spotify_ID = bundle.getString("Spotify_ID") ?: ""
            Deezer_ID = bundle.getString("Deezer_ID") ?: ""
            Youtube_ID = bundle.getString("Youtube_ID") ?: ""
            AppleArtWorkUrl = bundle.getString("APPLEARTWORKURL") ?: ""
            SpotifyArtWorkUrl = bundle.getString("SPOTIFYARTWORKURL") ?: ""
            AppleMusicUrl = bundle.getString("APPLEMUSICURL") ?: ""
            WasInBackground = bundle.getBoolean("WAS_IN_BACKGROUND", false)
            binding.findTitle.text = Title
            binding.findMusicBy.text = Artists
            // Example: an empty Apple URL and a Spotify URL "s" give "s"; if both are empty, all
            // three image loads get an empty string.
            generatedCover = AppleArtWorkUrl.ifEmpty { SpotifyArtWorkUrl }
            Log.d("generatedCover", generatedCover)
            binding.findImage.load(generatedCover) {
                crossfade(true)
                crossfade(250)
            }
            // This circle-cropped cover is only a first image: loadProfile later loads the
            // artist's picture into the same view.
            binding.artistProfileSecond.load(generatedCover) {
                crossfade(true)
                crossfade(500)
                transformations(CircleCropTransformation())
            }
            binding.backFind.load(generatedCover) {
                crossfade(true)
                crossfade(2000)
                //Blur effect. For older android versions - blurtransformation. For newer versions - render effect, let ui do it
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // On API 31 and up, the view blurs itself with radius 150 on both axes, so
                    // Coil loads the image unchanged there.
                    binding.backFind.setRenderEffect(
                        RenderEffect.createBlurEffect(
                            150f,
                            150f,
                            Shader.TileMode.MIRROR
                        )
                    )
                } else {
                    transformations(BlurTransformation(this@Finded, 5f, 10f))
                }
            }

            // The request is only started off the main thread. Volley delivers its responses on
            // the main thread, which lets those callbacks touch views and profileIntent;
            // profileIntent is assigned further down in this same onCreate, before any callback
            // can run.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // A track ID wins over the ISRC, and "0" counts as missing in both checks.
                    // Example: Spotify_ID "0" with a non-empty ISRC takes the search path. If both
                    // are missing, there is no lookup, no album or artist data and no history row.
                    if (Spotify_ID.isNotEmpty() && Spotify_ID != "0") {
                        loadWithSpotifyID("${AppConfig.spotifyApiBase}/v1/tracks/$Spotify_ID")
                    } else if (searchID.isNotEmpty() && searchID != "0") {
                        // Asks for at most one track whose isrc matches searchID.
                        loadWithIscr("${AppConfig.spotifyApiBase}/v1/search?query=isrc%3A$searchID&type=track&offset=0&limit=1")
                    }
                } catch (_: Exception) {
                }
            }

            binding.listenOnButton.setOnClickListener { showBottomSheetDialog() }
            // Records in preferences that at least one song has been identified; only the first
            // result screen actually writes it.
            if (!mainDic.sharedPreferenceUtils.hasIdentified) {
                mainDic.sharedPreferenceUtils
                    .hasIdentified = true
            }

            profileIntent = Intent(this, ArtistProfile::class.java)
            profileIntent.putExtra("song_name", Title)
            profileIntent.putExtra("song_artist", Artists)
            profileIntent.putExtra("song_spotify_id", Spotify_ID)

            // The interstitial is preloaded here so it can be ready when the artist-profile button
            // is tapped.
            if (!mainDic.sharedPreferenceUtils.premium) {
                mainDic.admobInterstitialAds.loadAgainInterstitialAd(this@Finded)
                showNativeAd()
                binding.artistProfile.setOnClickListener {
                    try {
                        if (WasInBackground) {
                            startActivity(profileIntent)
                        } else {
                            mainDic.admobInterstitialAds.showAndLoadInterstitialAd(
                                this@Finded
                            ) {
                                startActivity(profileIntent)
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from the launch or from the ad helper is only logged, so
                        // the tap then does nothing visible.
                        Log.d("AdsInformation", e.message.toString())
                    }
                }
            } else {
                binding.artistProfile.setOnClickListener { startActivity(profileIntent) }
            }
        }
        // Back is routed through the dispatcher, so registered back callbacks handle it the same
        // way as the system back gesture.
        binding.optBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // Selected state lets these TextViews scroll as a marquee when their layout sets marquee
        // ellipsizing; the bottom sheet does the same for its labels.
        binding.findTitle.isSelected = true
        binding.findMusicBy.isSelected = true

        Animations()
    }

    /**
     * Holds the last delivered native ad. Each new ad destroys the previous one, and onDestroy
     * destroys whatever is left.
     */
    var currentNativeAd: NativeAd? = null

    private fun showNativeAd() {
        // No native ad is requested when the screen came from the background.
        if (WasInBackground) return
        templateView = binding.myTemplate
        adLoader = AdLoader.Builder(applicationContext, getString(R.string.ad_native))
            .forNativeAd { nativead ->
                currentNativeAd?.destroy()
                currentNativeAd = nativead

                // An ad can arrive after the activity is gone; it is then destroyed at once
                // instead of being bound to dead views.
                if (isDestroyed) {
                    currentNativeAd!!.destroy()
                    return@forNativeAd
                }
                // The default template style is used. The container becomes visible only once an
                // ad is bound, and a failed load hides it again.
                val styles = NativeTemplateStyle.Builder().build()
                templateView.setStyles(styles)
                templateView.setNativeAd(currentNativeAd!!)
                binding.nativeTemplate.visibility = View.VISIBLE
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    binding.nativeTemplate.visibility = View.GONE
                    // A failed load starts a new request 30 s later, while this screen lives, and
                    // only when this loader is idle. Each retry builds a new AdLoader and replaces
                    // adLoader.
                    if (!adLoader.isLoading)
                        lifecycleScope.launch { delay(30_000); showNativeAd() }
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build()
            )
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Each tap builds and shows a new dialog. Its handlers read the activity fields at click time,
     * so album data that arrived after onCreate is used.
     */
    private fun showBottomSheetDialog() {
        val bottomSheetDialog = BottomSheetDialog(this, R.style.CustomBottomSheetDialogTheme)

        bottomSheetDialog.setContentView(R.layout.playfindsong_bottomsheet)

        //add title and artistname to textview
        val songTitle: TextView? = bottomSheetDialog.findViewById(R.id.songTitle)
        val artistName: TextView? = bottomSheetDialog.findViewById(R.id.artistName)
        val watchOnYoutube: ImageView? = bottomSheetDialog.findViewById(R.id.watchOnYoutube)
        val playOnSpotify: ImageView? = bottomSheetDialog.findViewById(R.id.playOnSpotify)
        val listenOnDeezer: ImageView? =
            bottomSheetDialog.findViewById(R.id.listenOnDeezer)
        val listenOnAppleMusic: ImageView? = bottomSheetDialog.findViewById(R.id.listenOnAppleMusic)
        // Views are looked up as nullable and every use goes through a safe call, so a layout
        // lacking one of them simply drops that action.
        val shareSong: Button? = bottomSheetDialog.findViewById(R.id.shareSong)
        val copySong: Button? = bottomSheetDialog.findViewById(R.id.copySong)
        songTitle?.text = Title
        artistName?.text = Artists
        songTitle?.isSelected = true
        artistName?.isSelected = true
        watchOnYoutube?.setOnClickListener {
            // With a usable video ID the video itself is opened; otherwise YouTube is searched by
            // title and artist.
            if (Youtube_ID.isNotEmpty() && Youtube_ID != "0") {
                try {

                    // Try YouTube app first
                    val youtubeIntent = Intent(
                        Intent.ACTION_VIEW, "vnd.youtube:$Youtube_ID".toUri()
                    )
                    // resolveActivity returns null when no installed app handles the vnd.youtube
                    // scheme, and the watch page then opens in a browser instead.
                    if (youtubeIntent.resolveActivity(packageManager) != null) {
                        startActivity(youtubeIntent)
                    } else {
                        // Fallback to browser
                        val browserIntent = Intent(
                            Intent.ACTION_VIEW,
                            "http://www.youtube.com/watch?v=$Youtube_ID".toUri()
                        )
                        startActivity(browserIntent)
                    }
                } catch (_: android.content.ActivityNotFoundException) {
                    try {
                        // Fallback to browser if YouTube app not available
                        val browserIntent = Intent(
                            Intent.ACTION_VIEW,
                            "http://www.youtube.com/watch?v=$Youtube_ID".toUri()
                        )
                        startActivity(browserIntent)
                    } catch (_: Exception) {
                        Toast.makeText(this, "Could not open YouTube", Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                try {
                    // trim drops the gap when one part is empty. Example: Title "Hello" and
                    // Artists "" give "Hello".
                    val query = "$Title $Artists".trim()

                    // Try YouTube app search first
                    val youtubeSearchIntent = Intent(Intent.ACTION_SEARCH)
                    // The search intent is bound to the YouTube app package, so other search
                    // handlers are not offered.
                    youtubeSearchIntent.setPackage("com.google.android.youtube")
                    youtubeSearchIntent.putExtra("query", query)

                    if (youtubeSearchIntent.resolveActivity(packageManager) != null) {
                        startActivity(youtubeSearchIntent)
                    } else {
                        // Fallback to browser
                        val searchQuery = Uri.encode(query)
                        val browserSearchIntent = Intent(
                            Intent.ACTION_VIEW,
                            "https://www.youtube.com/results?search_query=$searchQuery".toUri()
                        )
                        startActivity(browserSearchIntent)
                    }
                } catch (e: Exception) {
                    Log.e("Finded", "Error launching YouTube search: ${e.message}")
                    try {
                        // This retry skips the trim, so Title "Hello" with empty Artists is
                        // encoded as "Hello%20".
                        val query = Uri.encode("$Title $Artists")
                        val browserSearchIntent = Intent(
                            Intent.ACTION_VIEW,
                            "https://www.youtube.com/results?search_query=$query".toUri()
                        )
                        startActivity(browserSearchIntent)
                    } catch (_: Exception) {
                        Toast.makeText(this, "Could not open YouTube!", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        playOnSpotify?.setOnClickListener {
            try {
                //adding Spotify trackID to button + opening spotify link
                val spotifyUrl = when {
                    Spotify_ID.isNotEmpty() && Spotify_ID != "0" ->
                        "https://open.spotify.com/track/$Spotify_ID"

                    Album_ID.isNotEmpty() ->
                        "https://open.spotify.com/album/$Album_ID"

                    else -> null
                }

                if (spotifyUrl != null) {
                    val intent = Intent(Intent.ACTION_VIEW, spotifyUrl.toUri())
                    // Any app that resolves the https link, the Spotify app or a browser, may open
                    // it; a toast appears only when nothing resolves.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    } else {
                        Toast.makeText(this, "No app found to handle Spotify links", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, "Spotify link not found!", Toast.LENGTH_LONG).show()
                }
            } catch (_: Exception) {
                Toast.makeText(this, "Could not open Spotify", Toast.LENGTH_LONG).show()
            }
        }

        listenOnDeezer?.setOnClickListener {
            try {
                //adding Deezer trackID to button + opening Deezer link
                if (Deezer_ID.isNotEmpty() && Deezer_ID != "0") {
                    val deezerIntent =
                        Intent(Intent.ACTION_VIEW, "http://www.deezer.com/track/$Deezer_ID".toUri())
                    if (deezerIntent.resolveActivity(packageManager) != null) {
                        startActivity(deezerIntent)
                    } else {
                        Toast.makeText(this, "No app found to handle Deezer links", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, "Deezer link not found!", Toast.LENGTH_LONG).show()
                }
            } catch (_: Exception) {
                Toast.makeText(this, "Could not open Deezer", Toast.LENGTH_LONG).show()
            }
        }

        listenOnAppleMusic?.setOnClickListener {
            try {
                //opening Apple Music link
                if (AppleMusicUrl.isNotEmpty() && AppleMusicUrl != "0") {
                    val uri = AppleMusicUrl.toUri()
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    } else {
                        Toast.makeText(this, "No app found to handle Apple Music links", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, "Apple Music link not found!", Toast.LENGTH_LONG).show()

                }
            } catch (_: Exception) {
                Toast.makeText(this, "Could not open Apple Music", Toast.LENGTH_LONG).show()

            }
        }
        // Fetched once per dialog and used by the copy handler.
        val clipboard: ClipboardManager = this.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        copySong?.setOnClickListener {
            // The copied text puts the artist before the title, e.g. "Artist Song"; the first
            // argument is only the clip's label.
            val clip = ClipData.newPlainText(
                "rec32o234o4ogo",
                "$Artists $Title"
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "$Artists $Title Copied", Toast.LENGTH_SHORT)
                .show()
        }

        shareSong?.setOnClickListener {
            // The shared text puts the title before the artist with a middle dot between them,
            // e.g. "Song · Artist"; the chooser lets the user pick the target app.
            val shareBody = "Hey, I found that song: \n" +
                    "$Title · $Artists \n" +
                    "using #Song Finder App\n" +
                    "https://app.example".toUri()
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, shareBody)
                type = "text/plain"
            }
            val shareIntent = Intent.createChooser(sendIntent, "Share")
            startActivity(shareIntent)
        }

        bottomSheetDialog.show()
    }

    /**
     * The three header views share one Animation instance, so they run in step; the listen button
     * gets its own, slower animation.
     */
    private fun Animations() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.simple_anim)
        binding.optBack.startAnimation(animation)
        binding.findTitle.startAnimation(animation)
        binding.findMusicBy.startAnimation(animation)
        binding.listenOnButton.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.simple_anim_slowed
            )
        )
    }

    /**
     * Searches Spotify by ISRC on a fresh Volley queue, which is stopped in both the success and
     * the error callback. On a match it reads the first result's album and passes the album ID,
     * album type and first album artist into profileIntent. It then shows the artist-profile
     * button, schedules loadProfile and records history. An empty result list hands over to
     * loadWithSpotifyID when a track ID is present.
     */
    private suspend fun loadWithIscr(url: String): String =
        suspendCoroutine { continuation ->
            val queue = Volley.newRequestQueue(applicationContext)

            val sendRequest: StringRequest =
                object : StringRequest(Method.GET, url, { response ->
                    queue.stop()
                    // A JSONException from parsing or from a missing tracks, items or album key
                    // skips every later step, including the history row.
                    try {
                        val jsonObject = JSONObject(response)
                        val items = jsonObject.getJSONObject("tracks")
                            .getJSONArray("items")
                        if (items.length() > 0) {
                            val album = items.getJSONObject(0)
                                .getJSONObject("album")
                            // Each field is read in its own try, so a missing album ID does not
                            // stop album_type or the artist lookup.
                            try {
                                if (album.getString("id") != "") {
                                    Album_ID = album.getString("id")
                                    // Replaces the track ID that onCreate put into song_spotify_id
                                    // with the album ID.
                                    profileIntent.putExtra(
                                        "song_spotify_id",
                                        album.getString("id")
                                    )
                                    binding.artistProfile.visibility =
                                        View.VISIBLE
                                    binding.artistProfile.startAnimation(
                                        AnimationUtils.loadAnimation(
                                            applicationContext,
                                            R.anim.simple_anim_slowed
                                        )
                                    )
                                }
                            } catch (_: Exception) {
                            }
                            try {
                                profileIntent.putExtra(
                                    "album_type",
                                    album.getString("album_type")
                                )
                            } catch (_: Exception) {
                            }
                            try {
                                // The artist ID comes from the album's first artist, not from the
                                // track's own artist list.
                                val artistId = album.getJSONArray("artists")
                                    .getJSONObject(0)
                                    .getString("id")
                                profileIntent.putExtra("song_artist_id", artistId)
                                // getString returns the text "null" for a JSON null, which is why
                                // that value is excluded as well as empty and missing ones.
                                if (artistId != null && artistId.isNotEmpty()) {
                                    if (artistId != "null") {
                                        // loadProfile waits 1200 ms before its request. Because it
                                        // runs in lifecycleScope, leaving the screen during that
                                        // wait cancels it.
                                        lifecycleScope
                                            .launch(Dispatchers.IO) {
                                                loadProfile(
                                                    "${AppConfig.spotifyApiBase}/v1/artists/" + artistId
                                                )
                                            }
                                    }
                                }
                            } catch (_: Exception) {
                            }

                            // Here history is written only on a match. The row stores the fields
                            // from the intent and a local time with no zone offset.
                            if (!alreadyInHistory) {
                                val currentDateAndTime: String =
                                    SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ss",
                                        Locale.getDefault()
                                    ).format(Date())
                                mDatabaseHelper.addToHistory(
                                    generatedCover,
                                    searchID,
                                    Title,
                                    Artists,
                                    Spotify_ID,
                                    Deezer_ID,
                                    Youtube_ID,
                                    AppleMusicUrl,
                                    currentDateAndTime
                                )
                            }
                        } else if (Spotify_ID.isNotEmpty()) {
                            lifecycleScope
                                .launch(Dispatchers.IO) {
                                    loadWithSpotifyID("${AppConfig.spotifyApiBase}/v1/tracks/$Spotify_ID")
                                }
                        }
                    } catch (_: JSONException) {
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        // Errors are only logged; the screen keeps the intent data, and no history
                        // row is written.
                        queue.stop()
                        Log.d("TAGD", "Error: $error")
                    }
                }) {
                    // The request sends the bearer token kept in Main.tokenCompanion; the other
                    // headers are fixed values.
                    override fun getHeaders(): MutableMap<String, String> {
                        return HashMap<String, String>().apply {
                            put(
                                "Authorization",
                                "Bearer ${Main.tokenCompanion}"
                            );put(
                            "Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8"
                        );put("User-Agent", "")
                            put("Host", "api.spotify.com");put(
                            "Connection",
                            "Keep-Alive"
                        )
                        }
                    }
                }

            queue.add(sendRequest)
        }

    /**
     * Fetches one track by ID and applies the same steps as the ISRC path to its album: album ID,
     * album type, first album artist and loadProfile, then history. Unlike the ISRC path, the
     * history row is still written when the album ID, type or artists can't be read. Only a
     * JSONException, such as a missing album object, skips it.
     */
    suspend fun loadWithSpotifyID(url: String): String =
        suspendCoroutine { continuation ->
            val queue = Volley.newRequestQueue(applicationContext)
            val sendRequest: StringRequest =
                object : StringRequest(Method.GET, url, { response ->
                    queue.stop()
                    try {
                        val jsonObject = if (response != null) {
                            JSONObject(response)
                        } else {
                            null
                        }
                        val album = jsonObject?.getJSONObject("album")
                        try {

                            if (album?.getString("id") != "") {
                                Album_ID = album?.getString("id").toString()
                                profileIntent.putExtra(
                                    "song_spotify_id",
                                    album?.getString("id")
                                )
                                binding.artistProfile.visibility = View.VISIBLE
                                binding.artistProfile.startAnimation(
                                    AnimationUtils.loadAnimation(
                                        applicationContext,
                                        R.anim.simple_anim_slowed
                                    )
                                )
                            }
                        } catch (_: Exception) {
                        }
                        try {
                            profileIntent.putExtra(
                                "album_type",
                                album?.getString("album_type")
                            )
                        } catch (_: Exception) {
                        }
                        try {

                            val artistId = album?.getJSONArray("artists")?.getJSONObject(0)?.getString("id")
                            profileIntent.putExtra("song_artist_id", artistId)
                            // The same three checks as the ISRC path (not null, not empty, not the
                            // text "null") guard the artist lookup.
                            if (artistId != null) {
                                if (artistId.isNotEmpty()) {
                                    if (artistId != "null") {
                                        lifecycleScope
                                            .launch(Dispatchers.IO) {
                                                loadProfile("${AppConfig.spotifyApiBase}/v1/artists/" + artistId)
                                            }
                                    }
                                }
                            }
                        } catch (_: Exception) {
                        }
                        // Unless alreadyInHistory is set, a history row is added on every parsed track
                        // response. The ISRC fallback also ends here when its search finds
                        // nothing.
                        if (!alreadyInHistory) {
                            val currentDateAndTime: String =
                                SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss",
                                    Locale.getDefault()
                                ).format(Date())

                            mDatabaseHelper.addToHistory(
                                generatedCover,
                                searchID,
                                Title,
                                Artists,
                                Spotify_ID,
                                Deezer_ID,
                                Youtube_ID,
                                AppleMusicUrl,
                                currentDateAndTime
                            )
                        }
                    } catch (_: JSONException) {
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        queue.stop()
                        Log.d("TAGD", "Error: $error")
                    }
                }) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return HashMap<String, String>().apply {
                            put(
                                "Authorization",
                                "Bearer ${Main.tokenCompanion};"
                            )
                            put(
                                "Content-Type",
                                "application/x-www-form-urlencoded; charset=UTF-8"
                            )
                            put("User-Agent", "")
                            put("Host", "api.spotify.com")
                            put("Connection", "Keep-Alive")
                        }
                    }
                }
            queue.add(sendRequest)
        }

    /**
     * Fetches one artist after a 1200 ms delay and replaces the circle-cropped cover in
     * artistProfileSecond with the artist's first image. An empty images array or a missing key
     * throws inside the inner try, so the cover then stays.
     */
    internal suspend fun loadProfile(url: String) {
        // The delay is a suspension point, so cancelling the caller's scope stops the work before
        // the request is queued.
        delay(1200)
        val queue = Volley.newRequestQueue(applicationContext)
        val sendRequest: StringRequest =
            object : StringRequest(Method.GET, url, Response.Listener { response ->
                queue.stop()
                try {
                    val jsonObject = if (response != null) {
                        JSONObject(response)
                    } else {
                        null
                    }
                    try {
                        val imageUrl = jsonObject?.getJSONArray("images")?.getJSONObject(0)?.getString("url")
                        binding.artistProfileSecond.load(imageUrl) {
                            crossfade(true)
                            crossfade(550)
                            transformations(CircleCropTransformation())
                        }
                    } catch (_: Exception) {
                    }
                } catch (_: JSONException) {
                }
            }, Response.ErrorListener { error ->
                queue.stop()
                Log.d("TAGD", "Error: $error")
            }) {
                override fun getHeaders(): MutableMap<String, String> {
                    return HashMap<String, String>().apply {
                        put(
                            "Authorization",
                            "Bearer ${Main.tokenCompanion}"
                        )
                        put(
                            "Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8"
                        )
                        put("User-Agent", "")
                        put("Host", "api.spotify.com")
                        put("Connection", "Keep-Alive")
                    }
                }
            }
        queue.add(sendRequest)
    }

    override fun onDestroy() {
        // The native ad is destroyed before super.onDestroy. An ad that arrives later is caught by
        // the isDestroyed check in showNativeAd.
        currentNativeAd?.destroy()
        super.onDestroy()
    }

    override fun onStart() {
        // Each time the screen becomes visible, this app's posted notifications are cleared before
        // super.onStart; any failure here is ignored.
        try {
            val notificationManager =
                (this.getSystemService(NOTIFICATION_SERVICE)) as NotificationManager
            if (notificationManager.activeNotifications != null) {
                notificationManager.cancelAll()
            }
        } catch (_: Exception) {
        }
        super.onStart()
    }
}
