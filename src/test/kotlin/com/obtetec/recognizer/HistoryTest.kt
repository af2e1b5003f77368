/*
 * Checks the history that Finded saves through DatabaseHelper and that Main lists on its home
 * page, including the TimeAgo label on each row. Rows are written directly with addToHistory, with
 * timestamps built by ago() so that each row's elapsed time is known, and are read back with getH
 * or from the RecyclerView. Tapping a listed row starts Finded with Already set, and reopening the
 * song that way leaves the row count unchanged.
 */
package com.obtetec.recognizer

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtetec.recognizer.Helpers.DatabaseHelper
import com.obtetec.recognizer.Helpers.TimeAgo
import com.obtetec.recognizer.activities.Finded
import com.obtetec.recognizer.activities.Main
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryTest : AppTest() {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Opened on the test's application, so the rows saved here are the same ones Main's home list
     * reads.
     */
    private val db = DatabaseHelper(app)

    /** The local time seconds ago, as Finded stores it. */
    private fun ago(seconds: Long) =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - seconds * 1000))

    /**
     * Only the ISRC, the title and the age vary between rows; the artwork URL is built from the
     * ISRC, and the other fields are fixed.
     */
    private fun save(isrc: String?, title: String, seconds: Long = 0) =
        db.addToHistory("${api.baseUrl}/img/$isrc.png", isrc, title, "Nova Lights", "1neonPulseTrack0000001", "3100001", "nEoNpUlSe01", "0", ago(seconds))

    @Test
    fun theHomeListShowsSavedSongsNewestFirstAndATapReopensOneWithoutSavingItAgain() {
        save("QZNL11900001", "Neon Pulse", 600)
        save("QZQR12100003", "River Song")
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.historyList)
        // Waits until both rows are bound, because the list fills in after setup returns.
        idleUntil { list.childCount == 2 }
        fun text(row: Int, id: Int) = list.getChildAt(row).findViewById<TextView>(id).text.toString()
        // River Song, saved with age 0, comes first: the list orders rows newest first.
        assertEquals(listOf("River Song", "Just now", "Neon Pulse", "10 min ago", "Nova Lights"),
            listOf(text(0, R.id.textSongName), text(0, R.id.txtTrackedTime), text(1, R.id.textSongName), text(1, R.id.txtTrackedTime), text(1, R.id.textSongArtist)))

        list.getChildAt(1).performClick()
        // The row's click starts its activity through the application, so the intent is read from
        // the application's shadow rather than from Main's.
        val again = shadowOf(main.application).nextStartedActivity
        assertEquals(true, again.getBooleanExtra("Already", false))
        // The artwork URL comes back under the APPLEARTWORKURL key.
        assertEquals(listOf("QZNL11900001", "Neon Pulse", "1neonPulseTrack0000001", "${api.baseUrl}/img/QZNL11900001.png"),
            listOf("ISCR", "TITLE", "Spotify_ID", "APPLEARTWORKURL").map { again.getStringExtra(it) })
        val finded = Robolectric.buildActivity(Finded::class.java, again).setup().get()
        idleUntil { finded.binding.artistProfile.visibility == View.VISIBLE }
        // Still two rows: the reopened song did not add another.
        assertEquals(2, db.getH().size)
    }

    @Test
    fun getHGivesTheNewestRowOfEachIsrcAndSkipsRowsWithoutOne() {
        save("A", "old A")
        save(null, "no isrc")
        save("B", "B")
        save("A", "new A")
        // A is saved twice and only its newer row, "new A", is kept; that row is also the newest
        // overall, so it comes before B, and the row with no ISRC is left out.
        assertEquals(listOf("new A", "B"), db.getH().map { it.title })
    }

    @Test
    fun anUpgradeMakesTheHistoryTableAnew() {
        save("A", "old A")
        // An upgrade from version 1 to 2 leaves the history empty, dropping the row saved just
        // before.
        db.onUpgrade(db.writableDatabase, 1, 2)
        assertEquals(0, db.getH().size)
    }

    @Test
    fun timeAgoNamesTheRangeOfTheElapsedTime() {
        // Each label counts whole units, rounded down; for example, 15 days gives "2 w", 95 days
        // "3 mo" and 800 days "2 y".
        val texts = listOf(10L, 300, 3 * 3600, 2 * 86400, 15 * 86400, 95 * 86400, 800 * 86400).map { TimeAgo().covertTimeToText(ago(it)) }
        assertEquals(listOf("Just now", "5 min ago", "3 h ago", "2 d ago", "2 w ago", "3 mo ago", "2 y ago"), texts)
        // Text that does not parse as a timestamp gives an empty string rather than an exception.
        assertEquals("", TimeAgo().covertTimeToText("yesterday"))
    }
}
