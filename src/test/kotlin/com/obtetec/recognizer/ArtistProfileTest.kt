/*
 * Checks ArtistProfile under Robolectric against the catalog that MusicApiServer serves: the
 * header, the album or single tab and the artist tab, track rows with their previews and menus,
 * and the stopping of players and Volley queues. open() starts the activity with the extras it
 * reads and waits for both tabs; rows() waits for two laid-out rows; play() taps a row and waits
 * for a new ShadowMediaPlayer to reach STARTED. Every player the app creates lands in players
 * through the create listener, so a test checks the newest one's state, where END means its
 * preview was stopped.
 */
package com.obtetec.recognizer

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.util.CoilUtils
import com.android.volley.CacheDispatcher
import com.obtetec.recognizer.Class.AdapterSong
import com.obtetec.recognizer.Constructors.Song
import com.obtetec.recognizer.activities.ArtistProfile
import musiccatalog.Catalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State.END
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.util.DataSource

class ArtistProfileTest : AppTest() {
    /**
     * An artist id that Catalog knows; open() uses it by default.
     */
    private val nova = "2nOvaLightsArtist00001"
    /**
     * Every MediaPlayer the app creates, in creation order, so last() is the newest.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * A getter, so api and its server are touched only when a test reads it.
     */
    private val preview get() = "${api.baseUrl}/preview/neon-pulse.mp3"

    @Before
    fun previews() {
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Robolectric only prepares a source it has media info for; this preview lasts 2000 ms and
        // is prepared 10 ms after it is asked for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), ShadowMediaPlayer.MediaInfo(2000, 10))
    }

    /**
     * setup() drives the activity to resumed with the extras ArtistProfile reads; idleUntil then
     * holds until both tabs exist.
     */
    private fun open(artist: String = nova, album: String = "4midnightSignalsAlb001", type: String = "album") =
        Robolectric.buildActivity(ArtistProfile::class.java, Intent(RuntimeEnvironment.getApplication(), ArtistProfile::class.java)
            .putExtra("song_name", "Neon Pulse").putExtra("song_artist", "Nova Lights").putExtra("song_artist_id", artist)
            .putExtra("song_spotify_id", album).putExtra("album_type", type)).setup()
            .also { c -> idleUntil { c.get().binding.tabLayout.tabCount == 2 } }

    private fun ArtistProfile.tab(i: Int) = adapter.createFragment(i).requireView()
    private fun ArtistProfile.titles() = List(2) { binding.tabLayout.getTabAt(it)!!.text.toString() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The next activity the app asked to start, taken off Robolectric's record; null if there was
     * none.
     */
    private fun next() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun View.rows(): List<AdapterSong.ViewHolder> {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        // Waits for the list to lay out two rows; every list these tests open has exactly two
        // tracks.
        idleUntil { list.childCount == 2 }
        return List(2) { list.findViewHolderForAdapterPosition(it) as AdapterSong.ViewHolder }
    }

    private fun pick(row: AdapterSong.ViewHolder, item: Int): Intent {
        // Opens the row's popup, then fires the item's listener straight from the latest popup
        // Robolectric recorded.
        row.dotsOption.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        return next()
    }

    private fun play(row: AdapterSong.ViewHolder): ShadowMediaPlayer {
        val count = players.size
        row.playPause.performClick()
        // A new player must appear and reach STARTED. It doesn't at the click itself, since
        // preparing takes 10 ms and the app waits before making the player.
        idleUntil { players.size > count && players.last().state == STARTED }
        return players.last()
    }

    @Test
    fun profileShowsHeaderImageAndTabsAndStopsPreviews() {
        val c = open()
        val a = c.get()
        assertEquals("Neon Pulse", a.binding.txtSongName.text.toString())
        assertEquals("Nova Lights", a.binding.txtSongArtist.text.toString())
        assertEquals(listOf("ALBUM", "ARTIST"), a.titles())
        idleUntil { CoilUtils.result(a.binding.imageViewHolder) != null }
        // The header loads the artist's image served by MusicApiServer.
        assertEquals("${api.baseUrl}/img/nova-lights.png", CoilUtils.result(a.binding.imageViewHolder)!!.request.data)

        val album = a.tab(0).rows()[0]
        var player = play(album)
        // Moving the pager to the artist tab must end the album preview.
        a.binding.masterViewPager.currentItem = 1
        assertEquals(END, player.state)
        player = play(a.tab(1).rows()[0])
        // Pausing the activity ends a playing preview too.
        c.pause()
        assertEquals(END, player.state)
        c.resume()
        album.playPause.performClick() // the row still showed its stopped preview: this click resets it
        player = play(album)
        // Back finishes the screen and ends the preview.
        a.binding.optBack.performClick()
        assertEquals(END, player.state)
        assertTrue(a.isFinishing)
    }

    @Test
    fun albumTabShowsTheAlbumAndItsTracksAndOpensItOnSpotify() {
        val v = open().get().tab(0)
        assertEquals(listOf("Neon Pulse", "Afterglow"), v.rows().map { it.txTitle.text.toString() })
        assertEquals("Midnight Signals", v.text(R.id.title))
        assertEquals("2019-05-10", v.text(R.id.releaseDate))
        // The album button opens the album by its id as an https Spotify link.
        v.findViewById<View>(R.id.listenOnBtn).performClick()
        assertEquals("https://open.spotify.com/album/4midnightSignalsAlb001", next().dataString)
    }

    @Test
    fun artistTabShowsTopTracksAndBioAndOpensTheArtistOnSpotify() {
        val v = open().get().tab(1)
        assertEquals(listOf("Neon Pulse", "Afterglow"), v.rows().map { it.txTitle.text.toString() })
        assertEquals("Nova Lights", v.text(R.id.title))
        // The bio arrives after the rows, so the test waits for it before comparing it with
        // Catalog.
        idleUntil { v.text(R.id.bio).isNotEmpty() }
        assertEquals(Catalog.artist(nova)!!.getString("bio"), v.text(R.id.bio))
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.read_more_lastfm).visibility)
        v.findViewById<View>(R.id.listenOnBtn).performClick()
        // Here the artist opens with the spotify: scheme; the last test shows the https form used
        // when only a browser is registered.
        assertEquals("spotify:artist:$nova", next().dataString)
    }

    @Test
    fun trackRowPlaysItsPreviewAndItsMenuOpensSpotifyYouTubeAndShare() {
        val row = open().get().tab(0).rows()[0]
        val player = play(row)
        // 2000 is the duration set for this preview in previews().
        assertEquals(2000, row.seek.max)
        idleUntil { row.seek.progress >= 500 }
        // A tap on the playing row stops it and hides the seek bar.
        row.playPause.performClick()
        assertEquals(END, player.state)
        assertEquals(View.GONE, row.seek.visibility)
        val again = play(row)
        assertEquals(View.VISIBLE, row.seek.visibility)
        idleUntil { again.state == END } // completion
        assertEquals(View.GONE, row.seek.visibility)
        assertEquals(View.INVISIBLE, row.progressTrack.visibility)

        assertEquals("https://open.spotify.com/track/1neonPulseTrack0000001", pick(row, R.id.listen_on_spotify).dataString)
        val youTube = pick(row, R.id.searchOnYoutube)
        // Here the intent names the YouTube app's package; in the last test, with only a browser
        // registered, the package is null.
        assertEquals("com.google.android.youtube", youTube.`package`)
        // The search query is the artist, then the title, percent-encoded.
        assertEquals("https://www.youtube.com/results?search_query=Nova%20Lights%20Neon%20Pulse", youTube.dataString)
        // Share goes through a chooser, whose EXTRA_INTENT carries the text intent.
        val share = pick(row, R.id.share).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(share.endsWith("Neon Pulse · Nova Lights \nhttps://open.spotify.com/track/1neonPulseTrack0000001"))
    }

    @Test
    fun singleAlbumAndUnknownArtistGiveSingleAndArtistTabsWithTheBioUntouched() {
        // album_type single names the first tab SINGLE, and 0unknownArtist is an id the catalog
        // has no artist for.
        val a = open(artist = "0unknownArtist", album = "6riverSongSingleAlb002", type = "single").get()
        assertEquals(listOf("SINGLE", "ARTIST"), a.titles())
        val v = a.tab(1)
        // Nothing shows once the error body is handled: give the stand-in's answers time to arrive.
        idleFor(1)
        assertEquals("", v.text(R.id.bio))
        assertEquals(View.GONE, v.findViewById<View>(R.id.show_more).visibility)
    }

    @Test
    fun emptyBioReadsUnavailableAndReadMoreToggles() {
        // This artist's bio is empty, so read_more_lastfm shows a fallback text.
        val v = open(artist = "7quietRiversArtist0002", album = "6riverSongSingleAlb002", type = "single").get().tab(1)
        idleUntil { v.text(R.id.bio).isNotEmpty() }
        assertEquals("Artist bio unvailable", v.text(R.id.read_more_lastfm))
        val bio = v.findViewById<View>(R.id.bio)
        val full = v.findViewById<View>(R.id.read_more_lastfm)
        val more = v.findViewById<View>(R.id.show_more)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(bio.visibility, full.visibility))
        // Each show_more tap swaps which of bio and read_more_lastfm is visible.
        more.performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(bio.visibility, full.visibility))
        more.performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(bio.visibility, full.visibility))
    }

    @Test
    fun bothTabsJoinArtistsAndHidePlayWithoutPreview() {
        val a = open().get()
        for (tab in 0..1) {
            val (neon, afterglow) = a.tab(tab).rows()
            assertEquals("Nova Lights · The Quiet Rivers", afterglow.txArtist.text.toString())
            // Afterglow has no preview, so its play button is INVISIBLE.
            assertEquals(View.INVISIBLE, afterglow.playPause.visibility)
            assertEquals(View.VISIBLE, neon.playPause.visibility)
            (afterglow.bindingAdapter as AdapterSong).onBindViewHolder(afterglow, 0) // the list reuses the holder for a row with a preview
            // The adapter must set visibility both ways, or a reused holder would keep the hidden
            // button.
            assertEquals(View.VISIBLE, afterglow.playPause.visibility)
        }
    }

    @Test
    fun bothTabsLoadAgainWhenTheirViewsAreMadeAgain() {
        val a = open().get()
        for (i in 0..1) {
            val tab = a.adapter.createFragment(i)
            tab.requireView().rows()
            // Detach destroys the fragment's view and attach makes a new one, whose list must load
            // its two rows again.
            a.supportFragmentManager.beginTransaction().detach(tab).commitNow()
            a.supportFragmentManager.beginTransaction().attach(tab).commitNow()
            val list = tab.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            idleUntil { list.adapter?.itemCount == 2 }
        }
    }

    /** Volley request queues still running: each keeps one cache dispatcher thread until it is stopped. */
    private fun queues() = Thread.getAllStackTraces().keys.count { it is CacheDispatcher && it.isAlive }

    @Test
    fun theProfileStopsTheRequestQueuesOfItsLoads() {
        idleFor(2) // lets queues that earlier tests' screens start late begin first
        val before = queues()
        val a = open().get()
        a.tab(0).rows()
        val artist = a.tab(1)
        artist.rows()
        idleUntil { artist.text(R.id.bio).isNotEmpty() }
        // Holds once the profile's queues are stopped, which brings the count back to its level
        // before opening.
        idleUntil { queues() <= before }
    }

    @Test
    fun onlyOneRowPlaysAtATime() {
        val c = open()
        val a = c.get()
        val songs = arrayListOf(Song("", preview, "A", "", "a", false), Song("", preview, "B", "", "b", false))
        // A separate adapter over two rows that share one preview, bound by hand without a
        // RecyclerView.
        val adapter = AdapterSong(a, songs)
        val rows = List(2) { i -> adapter.onCreateViewHolder(a.binding.masterViewPager, 0).also { adapter.onBindViewHolder(it, i) } }
        val first = play(rows[0])
        val second = play(rows[1])
        // Playing the second row ends the first and moves isPlaying over to the second.
        assertEquals(END, first.state)
        assertEquals(STARTED, second.state)
        assertFalse(songs[0].isPlaying)
        assertTrue(songs[1].isPlaying)

        // A tap on another row, or leaving the screen, within the 100 ms before a tap's player is made
        rows[1].playPause.performClick()
        // rows[1] was stopped just above, so count is every player made so far.
        val count = players.size
        rows[0].playPause.performClick()
        // Two taps in quick succession: only one new player comes of them.
        rows[1].playPause.performClick()
        idleFor(1)
        assertEquals(count + 1, players.size)
        rows[0].playPause.performClick()
        // A tap followed at once by pause makes no player.
        c.pause()
        idleFor(1)
        assertEquals(count + 1, players.size)
    }

    @Test
    fun withoutSpotifyOrYouTubeAppsTheLinksOpenInTheBrowser() {
        val a = open().get()
        // checkActivities(true) makes starting an intent with no handler fail, so an https browser
        // is registered as the only handler.
        shadowOf(a.application).checkActivities(true)
        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(a.packageManager).addActivityIfNotPresent(browser)
        shadowOf(a.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val v = a.tab(1)
        v.findViewById<View>(R.id.listenOnBtn).performClick()
        // With no Spotify app installed, the artist link falls back to its https form.
        assertEquals("https://open.spotify.com/artist/$nova", next().dataString)
        val youTube = pick(v.rows()[0], R.id.searchOnYoutube)
        // No package is set, so the browser can take the search.
        assertEquals(null, youTube.`package`)
        assertEquals("https://www.youtube.com/results?search_query=Nova%20Lights%20Neon%20Pulse", youTube.dataString)
    }
}
