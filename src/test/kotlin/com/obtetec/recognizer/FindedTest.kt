/*
 * Exercises the Finded song screen by launching it with the extras Main sends after a match. It
 * observes three things: the requests recorded in api.requests, the history rows DatabaseHelper
 * holds, and the intents and toasts the screen produces. looked() waits for the artist-profile
 * button to become visible, which the tests treat as the sign that the track lookup has finished.
 * The listen-on tests first register a browser so that web links resolve, then open the bottom
 * sheet once per entry and read what that entry started. Counters and rows are read before and
 * after each launch to show what it saved or displayed.
 */
package com.obtetec.recognizer

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.obtetec.recognizer.Helpers.DatabaseHelper
import com.obtetec.recognizer.activities.ArtistProfile
import com.obtetec.recognizer.activities.Finded
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.google.android.material.bottomsheet.BottomSheetDialog

class FindedTest : AppTest() {
    /**
     * Robolectric's application for the running test, captured once when the test instance is
     * built.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    /** Neon Pulse's extras, as Main sends them after a match. */
    private fun neonPulse(spotifyId: String = "1neonPulseTrack0000001", isrc: String = "QZNL11900001", youtubeId: String = "nEoNpUlSe01") =
        Intent(app, Finded::class.java).putExtra("ISCR", isrc).putExtra("TITLE", "Neon Pulse").putExtra("ARTIST", "Nova Lights")
            .putExtra("Spotify_ID", spotifyId).putExtra("Deezer_ID", "3100001").putExtra("Youtube_ID", youtubeId)
            .putExtra("APPLEMUSICURL", "0").putExtra("SPOTIFYARTWORKURL", "${api.baseUrl}/img/midnight-signals.png")

    /**
     * setup() runs create, start and resume, so the lookups are already under way when open
     * returns.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(Finded::class.java, intent).setup().get()

    /**
     * Meant only for launches that run a lookup: with ISRC and track id both "0" the button stays
     * GONE and this wait would never be met.
     */
    private fun looked(finded: Finded) = idleUntil { finded.binding.artistProfile.visibility == View.VISIBLE }

    private fun history() = DatabaseHelper(app).getH()

    /**
     * Keeps only track lookups, by id or by ISRC search, so artist and image requests are left out
     * of the comparisons.
     */
    private fun lookups() = api.requests.filter { "/v1/search" in it || "/v1/tracks" in it }

    @Test
    fun theSongScreenLooksUpTheAlbumAndArtistAndKeepsOneHistoryRow() {
        val shown = InterstitialAd.shownCount
        val finded = open(neonPulse())
        assertEquals("Neon Pulse", finded.binding.findTitle.text)
        assertEquals("Nova Lights", finded.binding.findMusicBy.text)
        looked(finded)
        // The profile intent carries ids taken from the lookup response, not from the extras: the
        // album id, its type and the artist id.
        assertEquals("4midnightSignalsAlb001", finded.profileIntent.getStringExtra("song_spotify_id"))
        assertEquals("album", finded.profileIntent.getStringExtra("album_type"))
        assertEquals("2nOvaLightsArtist00001", finded.profileIntent.getStringExtra("song_artist_id"))
        // A single launch writes exactly one row for this ISRC.
        assertEquals(listOf("QZNL11900001"), history().map { it.iscr })
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("hasIdentified", false))
        // The artist request is made after the track lookup, so it needs its own wait before the
        // native ad view is checked.
        idleUntil { "/v1/artists/2nOvaLightsArtist00001" in api.requests }
        assertEquals(View.VISIBLE, finded.binding.nativeTemplate.visibility)

        finded.binding.artistProfile.performClick()
        // A tap by a non-premium user shows exactly one interstitial before ArtistProfile starts.
        assertEquals(shown + 1, InterstitialAd.shownCount)
        assertEquals(ArtistProfile::class.java.name, shadowOf(finded).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPremiumUserGetsNoAdsAndARowAlreadySavedIsNotSavedAgain() {
        // The Premium key is committed before the launch, so the screen already sees it when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Premium", true).commit()
        val shown = InterstitialAd.shownCount
        // Already=true marks a song reopened from history, so the screen writes no row, as the
        // zero count below confirms.
        val finded = open(neonPulse().putExtra("Already", true))
        looked(finded)
        assertEquals(0, history().size)
        assertEquals(View.GONE, finded.binding.nativeTemplate.visibility)
        finded.binding.artistProfile.performClick()
        assertEquals(shown, InterstitialAd.shownCount)
        assertEquals(ArtistProfile::class.java.name, shadowOf(finded).nextStartedActivity.component!!.className)
    }

    @Test
    fun theTrackIdWinsAndZeroOrANotFoundIsrcFallsBack() {
        // The request log is cleared before each case so that it holds only that case's lookups.
        api.requests.clear()
        looked(open(neonPulse(spotifyId = "0")))
        // Track id "0" counts as no id, so the screen searches by ISRC: %3A is the URL-encoded ':'
        // of "isrc:", and only one result is asked for.
        assertEquals(listOf("/v1/search?query=isrc%3AQZNL11900001&type=track&offset=0&limit=1"), lookups())

        api.requests.clear()
        open(neonPulse(spotifyId = "0", isrc = "UNKNOWN0001"))
        idleUntil { "/v1/tracks/0" in api.requests }
        // The server knows no track with this ISRC, so the screen then falls back to a lookup by
        // track id, even though that id is "0", and in that order.
        assertEquals(listOf("/v1/search?query=isrc%3AUNKNOWN0001&type=track&offset=0&limit=1", "/v1/tracks/0"), lookups())

        api.requests.clear()
        val none = open(neonPulse(spotifyId = "0", isrc = "0"))
        // With nothing looked up there is no visible change to wait for, so pending work is simply
        // given a fixed second to run.
        idleFor(1)
        assertEquals(emptyList<String>(), lookups())
        assertEquals(View.GONE, none.binding.artistProfile.visibility)
        // The row is still saved, so saving history does not depend on a lookup.
        assertEquals(1, history().size)
    }

    /** A browser, so that http and https links resolve; no YouTube, Spotify or Deezer app is installed. */
    private fun installBrowser() = shadowOf(app.packageManager).run {
        // The package exists only in the shadow package manager; only its intent filter matters.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        addActivityIfNotPresent(browser)
        // An implicit VIEW intent matches only activities that declare CATEGORY_DEFAULT, so both
        // the category and the two schemes are needed for web links to resolve.
        addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })
    }

    /** Opens the listen-on sheet and taps its view id, giving what was started. */
    private fun sheetTap(finded: Finded, id: Int): Intent? {
        // The sheet is opened afresh for every tap, so each call finds its entries in the latest
        // dialog.
        finded.binding.listenOnButton.performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(id)!!.performClick()
        // nextStartedActivity pops the queue and gives null when the tapped entry started nothing.
        return shadowOf(finded).nextStartedActivity
    }

    @Test
    fun theListenOnSheetOpensEachServiceSharesAndCopies() {
        installBrowser()
        val finded = open(neonPulse())
        assertEquals("http://www.youtube.com/watch?v=nEoNpUlSe01", sheetTap(finded, R.id.watchOnYoutube)!!.dataString)
        assertEquals("Neon Pulse", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.songTitle).text)
        assertEquals("https://open.spotify.com/track/1neonPulseTrack0000001", sheetTap(finded, R.id.playOnSpotify)!!.dataString)
        assertEquals("http://www.deezer.com/track/3100001", sheetTap(finded, R.id.listenOnDeezer)!!.dataString)
        // "0" for APPLEMUSICURL means there is no link: nothing starts and a toast says so.
        assertEquals(null, sheetTap(finded, R.id.listenOnAppleMusic))
        assertEquals("Apple Music link not found!", ShadowToast.getTextOfLatestToast())
        // Sharing goes through a chooser, so the real share intent is the one held in its
        // EXTRA_INTENT.
        val shared = sheetTap(finded, R.id.shareSong)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Neon Pulse · Nova Lights"))
        sheetTap(finded, R.id.copySong)
        assertEquals("Nova Lights Neon Pulse", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Nova Lights Neon Pulse Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingIdsSearchYoutubeFallBackToTheAlbumOrSayNotFound() {
        installBrowser()
        // With both ids "0", the YouTube entry falls back to a search on title and artist (%20 for
        // each space). The Spotify entry falls back to the album the ISRC search found, which is
        // why this case waits for looked() first.
        val byIsrc = open(neonPulse(spotifyId = "0", youtubeId = "0"))
        looked(byIsrc)
        assertEquals("https://www.youtube.com/results?search_query=Neon%20Pulse%20Nova%20Lights",
            sheetTap(byIsrc, R.id.watchOnYoutube)!!.dataString)
        assertEquals("https://open.spotify.com/album/4midnightSignalsAlb001", sheetTap(byIsrc, R.id.playOnSpotify)!!.dataString)

        // Only a title is given, with no ISRC and no ids, so there is no album to fall back to and
        // each service answers with a toast.
        val bare = open(Intent(app, Finded::class.java).putExtra("TITLE", "Neon Pulse"))
        assertEquals(null, sheetTap(bare, R.id.playOnSpotify))
        assertEquals("Spotify link not found!", ShadowToast.getTextOfLatestToast())
        assertEquals(null, sheetTap(bare, R.id.listenOnDeezer))
        assertEquals("Deezer link not found!", ShadowToast.getTextOfLatestToast())
    }
}
