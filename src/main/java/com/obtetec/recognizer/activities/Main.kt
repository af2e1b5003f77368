/*
 * Runs the app's start and its song recognition. onCreate asks ConsentHelper for consent;
 * consentCallBack then waits for the remote config, picks the Spotify token and opens the home
 * page, where the listen button checks the microphone permission. A listen records four seconds of
 * PCM in recognitionScope, sends it to a new ACRCloud client and hands the answer to
 * handleAcrResult. loadWithTitle adds Spotify artwork to findedActivityIntent, and
 * resultOnMainThread starts Finded or reports that nothing was found. A fresh findedActivityIntent
 * is made for each listen and filled before it is started.
 */
package com.obtetec.recognizer.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.acrcloud.rec.ACRCloudClient
import com.acrcloud.rec.ACRCloudConfig
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.obtetec.recognizer.Class.AdapterHistory
import com.obtetec.recognizer.Helpers.ADS.ConsentHelper
import com.obtetec.recognizer.Helpers.ADS.callbacks.gdprCallBack
import com.obtetec.recognizer.Helpers.DatabaseHelper
import com.obtetec.recognizer.Helpers.RemoteConfiguration
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.R

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.koin.android.ext.android.inject

/**
 * The launcher: splash, consent, remote config and token, then the home page with the listen
 * button, the settings button and the history. Listening records the microphone, asks ACRCloud and
 * opens Finded with the match.
 */
class Main : AppCompatActivity() {
    companion object {
        /** The Spotify token every request carries, set once the start flow has read the remote config. */
        var tokenCompanion: String? = null
        private const val SAMPLE_RATE = 44100
        /**
         * At 44 100 Hz with 16-bit mono samples, four seconds makes record() stop near 44 100 × 2
         * × 4 = 352 800 bytes.
         */
        private const val RECORD_SECONDS = 4
    }

    private val mainDic: DIComponent by lazy(InjectDIComponent(this, null, null))
    private val remoteConfiguration: RemoteConfiguration by inject()
    private val consentHelper by lazy { ConsentHelper.getInstance(applicationContext) }

    lateinit var splashPr: View
    private lateinit var listenButton: Button
    private lateinit var listeningStatus: TextView
    private lateinit var historyList: RecyclerView
    /**
     * Set by homePageHandling; onResume reloads the history only after this, since before it the
     * list has no layout manager and the home page is hidden.
     */
    private var homeShown = false

    var title: String = ""
    var artist: String = ""
    var findedActivityIntent = Intent()
    /**
     * acrCloudRequestCount rises once per recording sent, and noResultsCounts once per answer that
     * resultOnMainThread gets as null.
     */
    var acrCloudRequestCount = 0
    var noResultsCounts = 0

    /**
     * Recognition runs here rather than in lifecycleScope: SupervisorJob keeps one failed listen
     * from cancelling the scope for later ones, and Dispatchers.IO keeps the blocking recording
     * off the main thread.
     */
    private val recognitionScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + RecognitionExceptionHandler(CoroutineExceptionHandler, this)
    )

    private val consentCallBack: gdprCallBack = object : gdprCallBack {
        override fun onActionTaken() {
            // Runs after checkRemoteConfigAsync returns, so the flag and the token are read as
            // that call leaves them, and the home page opens only once tokenCompanion is set.
            lifecycleScope.launch {
                remoteConfiguration.checkRemoteConfigAsync()
                val prefs = mainDic.sharedPreferenceUtils
                tokenCompanion = if (prefs.getBoolean("isshowtokenfromfb", false)) {
                    prefs.getString("shaztokenfromfb", "")
                } else {
                    AppConfig.shazLocalTokn
                }
                openHomePage()
            }
        }

        override fun onSubsBtnClicked() {
            subscriptionLauncher.launch(Intent(applicationContext, SubscriptionActivity::class.java))
        }
    }

    // A subscription bought from the consent dialog closes it, and the start goes on.
    private val subscriptionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data?.getBooleanExtra("subscriptionCheck", false) == true) {
                consentHelper.cleanup()
                consentCallBack.onActionTaken()
            }
        }

    /**
     * Launchers are registered as fields because registration must happen before the activity is
     * started; a refusal shows an error instead of listening.
     */
    private val microphonePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startListening() else onError("The microphone is needed to recognize a song.")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        splashPr = findViewById(R.id.splash)
        listenButton = findViewById(R.id.listenButton)
        listeningStatus = findViewById(R.id.listeningStatus)
        historyList = findViewById(R.id.historyList)
        // The rest of the start, including the home page, waits until the consent flow calls
        // consentCallBack; the views above are found first so homePageHandling can use them.
        consentHelper.obtainConsentAndShow(this, consentCallBack)
    }

    /** Hides the splash and shows the home page. */
    fun homePageHandling(splash: View) {
        splash.visibility = View.GONE
        findViewById<View>(R.id.home).visibility = View.VISIBLE
        listenButton.setOnClickListener {
            // Checked on each tap, since the permission can be revoked between taps.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startListening()
            } else {
                microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        findViewById<View>(R.id.settingsButton).setOnClickListener {
            startActivity(Intent(this, Settings::class.java))
        }
        // Set before showHistory, because a RecyclerView without a layout manager lays out no
        // rows.
        historyList.layoutManager = LinearLayoutManager(this)
        homeShown = true
        showHistory()
    }

    private fun showHistory() {
        // A new adapter over a fresh read each time, so rows saved while another screen was open
        // appear on return.
        historyList.adapter = AdapterHistory(this, DatabaseHelper(applicationContext).getH())
    }

    override fun onResume() {
        super.onResume()
        if (homeShown) showHistory()
    }

    private fun showListening(listening: Boolean) {
        listenButton.isEnabled = !listening
        listenButton.text = if (listening) "Listening…" else "Tap to listen"
        if (listening) listeningStatus.text = "Listening…"
    }

    private fun startListening() {
        showListening(true)
        // A new intent for each listen, so extras from the previous match don't carry over.
        findedActivityIntent = Intent(this, Finded::class.java)
        recognitionScope.launch {
            val pcm = record()
            acrCloudRequestCount++
            val client = ACRCloudClient()
            // A new client is configured for every listen, with the sample rate the PCM was
            // recorded at.
            client.initWithConfig(ACRCloudConfig().apply {
                accessKey = AppConfig.carLocalksy
                accessSecret = AppConfig.carLocalSecrttkry
                sampleRate = SAMPLE_RATE
            })
            // "0" marks an id the match doesn't give, as Finded reads it.
            handleAcrResult(client.recognize(pcm, pcm.size), "0", "0", "0", "0", "0", "0")
        }
    }

    /** Records a few seconds of 16-bit mono PCM from the microphone. */
    @SuppressLint("MissingPermission")
    private fun record(): ByteArray {
        // getMinBufferSize returns a negative error code for a format the device can't record;
        // coerceAtLeast turns that, or any smaller size, into 4096 bytes.
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(4096)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size
        )
        val pcm = ByteArrayOutputStream()
        try {
            record.startRecording()
            val buffer = ByteArray(size)
            // Reads until four seconds are held, and the last read can go past that by up to one
            // buffer. A read of 0 or an error code stops early with what was collected, so the PCM
            // may be shorter.
            while (pcm.size() < SAMPLE_RATE * 2 * RECORD_SECONDS) {
                val read = record.read(buffer, 0, buffer.size)
                if (read <= 0) break
                pcm.write(buffer, 0, read)
            }
        } finally {
            // In finally, so the recorder is stopped if active and always released, even when a
            // read throws.
            stopRecordingIfActive(record)
            record.release()
        }
        return pcm.toByteArray()
    }

    /** Asks the Spotify search for the match's artwork, then opens the result whether or not it was found. */
    suspend fun loadWithTitle(query: String) {
        // limit=1 asks for the first match only, and Uri.encode keeps spaces or & in the query
        // from breaking the URL.
        val url = "${AppConfig.spotifyApiBase}/v1/search?query=${Uri.encode(query)}&type=track&offset=0&limit=1"
        // Both Volley callbacks resume the coroutine, with the body on success and with null on
        // any error, so a failed request still leads on to the result.
        val response = suspendCancellableCoroutine<String?> { continuation ->
            Volley.newRequestQueue(applicationContext).add(object : StringRequest(Method.GET, url,
                { continuation.resume(it) {} }, { continuation.resume(null) {} }) {
                override fun getHeaders(): MutableMap<String, String> =
                    hashMapOf("Authorization" to "Bearer $tokenCompanion")
            })
        }
        // The artwork is tracks.items[0].album.images[0].url. Any failure (a null response through
        // !!, no items or no images) is caught, and the result opens without SPOTIFYARTWORKURL.
        try {
            val artwork = JSONObject(response!!).getJSONObject("tracks").getJSONArray("items").getJSONObject(0)
                .getJSONObject("album").getJSONArray("images").getJSONObject(0).getString("url")
            findedActivityIntent.putExtra("SPOTIFYARTWORKURL", artwork)
        } catch (_: Exception) {
        }
        // resultOnMainThread touches views and starts an activity, so it runs on Main whatever
        // dispatcher called this.
        withContext(Dispatchers.Main) {
            resultOnMainThread(findedActivityIntent)
        }
    }

    /** Opens the match, or with null says that nothing was found. */
    fun resultOnMainThread(intent: Intent?) {
        showListening(false)
        if (intent != null) {
            listeningStatus.text = ""
            startActivity(intent)
        } else {
            noResultsCounts++
            listeningStatus.text = "No result. Try again closer to the music."
            Toast.makeText(this, "No result found", Toast.LENGTH_SHORT).show()
        }
    }

    /** Shows a failure of the recognition; callable from any thread. */
    fun onError(message: String) {
        // runOnUiThread lets the permission callback and background work share this one path.
        runOnUiThread {
            showListening(false)
            listeningStatus.text = message
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // Cancels the recognition coroutines, which, unlike lifecycleScope work, are not tied to
        // this activity's lifecycle.
        recognitionScope.cancel()
        consentHelper.cleanup()
        super.onDestroy()
    }
}
