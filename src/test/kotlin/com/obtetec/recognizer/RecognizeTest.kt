/*
 * Runs the listening flow on Main, with Robolectric's AudioRecord shadow serving as the
 * microphone, and also calls handleAcrResult directly with hand-written result bodies. The first
 * test plays a tone, waits for Main to start Finded with the matched song's extras, builds that
 * Finded so it saves its row, then resumes Main to see the row listed. Other tests use silence or
 * a source that throws to reach the no-result and error paths. The last two check the request and
 * no-result counters that Main keeps between attempts.
 */
package com.obtetec.recognizer

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.acrcloud.rec.ACRCloudResult
import com.obtetec.recognizer.activities.Finded
import com.obtetec.recognizer.activities.Main
import com.obtetec.recognizer.activities.handleAcrResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import kotlin.math.PI
import kotlin.math.sin

class RecognizeTest : AppTest() {
    /**
     * Accepts a controller so that a test can later pause and resume the same Main.
     */
    private fun home(controller: ActivityController<Main> = Robolectric.buildActivity(Main::class.java)): Main {
        val main = controller.setup().get()
        idleUntil { main.findViewById<View>(R.id.home).visibility == View.VISIBLE }
        return main
    }

    /** The microphone hears a pure tone of hz. */
    private fun microphonePlays(hz: Double) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // The sample counter persists across reads, so the tone continues where the previous
        // buffer stopped instead of restarting at phase zero.
        var n = 0
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            for (i in 0 until size / 2) {
                // 16-bit samples at 44100 Hz with amplitude 8000; for example, at 990 Hz, n=11
                // gives 8000·sin(2π·990·11/44100) = 8000·sin(1.5515) ≈ 7998.
                val s = (8000 * sin(2 * PI * hz * n++ / 44100)).toInt()
                // Little-endian: the low byte comes first. shr keeps the sign, so negative samples
                // get the right high byte.
                data[offset + 2 * i] = s.toByte()
                data[offset + 2 * i + 1] = (s shr 8).toByte()
            }
            // Rounds an odd size down to whole two-byte samples and reports that many bytes as
            // read.
            return size / 2 * 2
        }
    })

    @Test
    fun listeningToACatalogToneOpensItsSongAndHomeListsItOnReturn() {
        val controller = Robolectric.buildActivity(Main::class.java)
        val main = home(controller)
        // RECORD_AUDIO is not granted yet, so this first tap only asks for the permission.
        main.findViewById<View>(R.id.listenButton).performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        // Anything started by the first tap is cleared, so the wait below sees only what the
        // second tap starts.
        shadowOf(main).clearNextStartedActivities()

        shadowOf(main.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        microphonePlays(990.0)
        main.findViewById<View>(R.id.listenButton).performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val found = shadowOf(main).nextStartedActivity
        assertEquals(Finded::class.java.name, found.component!!.className)
        assertEquals("River Song", found.getStringExtra("TITLE"))
        assertEquals("The Quiet Rivers", found.getStringExtra("ARTIST"))
        assertEquals("QZQR12100003", found.getStringExtra("ISCR"))
        assertEquals("5riverSongTrack0000003", found.getStringExtra("Spotify_ID"))
        assertEquals("3100003", found.getStringExtra("Deezer_ID"))
        assertEquals("rIvErSoNg03", found.getStringExtra("Youtube_ID"))
        assertEquals("${api.baseUrl}/img/river-song.png", found.getStringExtra("SPOTIFYARTWORKURL"))
        // One match counts one request, and the listen button is enabled again afterwards.
        assertEquals(1, main.acrCloudRequestCount)
        assertEquals(true, main.findViewById<View>(R.id.listenButton).isEnabled)

        // The song screen saves its row; back home, the list shows it.
        controller.pause()
        // Main is paused before Finded is built and resumed only after Finded's row is saved, as
        // when the user comes back from the song screen.
        val finded = Robolectric.buildActivity(Finded::class.java, found).setup().get()
        idleUntil { finded.binding.artistProfile.visibility == View.VISIBLE }
        controller.resume()
        val list = main.findViewById<RecyclerView>(R.id.historyList)
        idleUntil { list.childCount == 1 }
        assertEquals(listOf("River Song", "The Quiet Rivers"),
            listOf(R.id.textSongName, R.id.textSongArtist).map { list.getChildAt(0).findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun silenceAndAFailingMicrophoneEndTheListening() {
        val main = home()
        shadowOf(main.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val status = main.findViewById<TextView>(R.id.listeningStatus)
        main.findViewById<View>(R.id.listenButton).performClick()
        // No source is set here, so nothing matches and the attempt ends with the no-result toast.
        idleUntil { ShadowToast.getTextOfLatestToast() == "No result found" }
        assertEquals(1, main.noResultsCounts)
        assertEquals(true, main.findViewById<View>(R.id.listenButton).isEnabled)

        // A source that throws on read stands for a failing microphone. The error appears in the
        // status text, and no song screen starts.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int =
                throw IllegalStateException("microphone gone")
        })
        main.findViewById<View>(R.id.listenButton).performClick()
        idleUntil { status.text == "Recognition error. Please try again." }
        assertEquals(true, main.findViewById<View>(R.id.listenButton).isEnabled)
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    /**
     * Runs the handler on Dispatchers.IO in Main's lifecycleScope. The six strings are the
     * caller's values for ISRC, release date and the service ids, which stay as they are unless
     * the result supplies them.
     */
    private fun handle(main: Main, json: String) = main.lifecycleScope.launch(Dispatchers.IO) {
        main.handleAcrResult(ACRCloudResult().apply { result = json }, "isrc0", "date0", "sp0", "dz0", "yt0", "am0")
    }

    @Test
    fun onlyTheFirstMatchCountsAndMissingFieldsKeepTheCallersValues() {
        val main = home()
        // Only the first match is used: its artists are joined with " - ". It has no external_ids,
        // so the caller's values stay, even though the second match has an ISRC.
        handle(main, """{"metadata":{"music":[
            {"title":"Neon Pulse","artists":[{"name":"Nova Lights"},{"name":"The Quiet Rivers"}]},
            {"title":"Other","artists":[{"name":"Else"}],"external_ids":{"isrc":"X"}}]}}""")
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val found = shadowOf(main).nextStartedActivity
        assertEquals("Neon Pulse", found.getStringExtra("TITLE"))
        assertEquals("Nova Lights - The Quiet Rivers", found.getStringExtra("ARTIST"))
        assertEquals(listOf("isrc0", "date0", "sp0", "dz0", "yt0", "am0"),
            listOf("ISCR", "RELEASE", "Spotify_ID", "Deezer_ID", "Youtube_ID", "APPLEMUSICURL").map { found.getStringExtra(it) })
    }

    @Test
    fun aBodyWithoutMetadataResetsTheCountersOnlyAfterTwoRequests() {
        val main = home()
        main.acrCloudRequestCount = 1
        main.noResultsCounts = 4
        // With one request made, a body without metadata only counts a miss: noResultsCounts goes
        // from 4 to 5, and the request count stays at 1.
        handle(main, """{"status":{"code":1001}}""")
        idleUntil { main.noResultsCounts == 5 }
        assertEquals(1, main.acrCloudRequestCount)

        main.acrCloudRequestCount = 2
        // At two requests both counters restart: the request count drops to 0, and noResultsCounts
        // ends at 1 rather than 6.
        handle(main, """{"status":{"code":1001}}""")
        idleUntil { main.noResultsCounts == 1 }
        assertEquals(0, main.acrCloudRequestCount)
    }
}
