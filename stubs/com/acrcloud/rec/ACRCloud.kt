// Stand-in for the ACRCloud recognition SDK (com.acrcloud.rec): a plain recognition service that finds the
// dominant frequency of 16-bit mono PCM and answers the catalog track whose tone_hz is within 3 %, in ACRCloud's JSON.
package com.acrcloud.rec

import musiccatalog.Catalog
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

class ACRCloudConfig {
    var accessKey: String? = null
    var accessSecret: String? = null
    var sampleRate: Int = 44100
}

class ACRCloudResult {
    var result: String? = null
}

class ACRCloudClient {
    private var config = ACRCloudConfig()

    /**
     * Accepts any config, keys included, and always returns true; the SDK authenticates with those
     * keys when it queries ACRCloud's service.
     */
    fun initWithConfig(config: ACRCloudConfig): Boolean {
        this.config = config
        return true
    }

    /** Recognizes len bytes of little-endian 16-bit mono PCM recorded at the configured sample rate. */
    fun recognize(buffer: ByteArray, len: Int): ACRCloudResult {
        // Only the first 8192 samples count, and a recording below RMS 100 answers code 1001 at
        // once, unlike the SDK, which matches an audio fingerprint against ACRCloud's database.
        val samples = DoubleArray(minOf(len / 2, 8192)) {
            ((buffer[2 * it].toInt() and 0xFF) or (buffer[2 * it + 1].toInt() shl 8)).toDouble()
        }
        val rms = sqrt(samples.sumOf { it * it } / samples.size.coerceAtLeast(1))
        val hz = if (rms < 100) null else dominantFrequency(samples, config.sampleRate)
        val track = hz?.let { f -> Catalog.tracks.firstOrNull { abs(f - it.getDouble("tone_hz")) <= it.getDouble("tone_hz") * 0.03 } }
        val body = JSONObject()
        if (track == null) {
            body.put("status", JSONObject().put("msg", "No result").put("code", 1001))
        } else {
            body.put("status", JSONObject().put("msg", "Success").put("code", 0))
            body.put("metadata", JSONObject().put("music", JSONArray().put(music(track))))
        }
        return ACRCloudResult().apply { result = body.toString() }
    }

    private fun music(track: JSONObject): JSONObject {
        val album = Catalog.album(track.getString("album"))!!
        return JSONObject()
            .put("title", track.getString("name"))
            .put("artists", JSONArray(Catalog.artistNames(track).map { JSONObject().put("name", it) }))
            .put("release_date", album.getString("release_date"))
            .put("external_ids", JSONObject().put("isrc", track.getString("isrc")))
            .put("external_metadata", JSONObject()
                .put("spotify", JSONObject().put("track", JSONObject().put("id", track.getString("id"))))
                .put("deezer", JSONObject().put("track", JSONObject().put("id", track.getString("deezer_id"))))
                .put("youtube", JSONObject().put("vid", track.getString("youtube_vid"))))
    }

    /** The frequency, 50 to 5000 Hz in 2 Hz steps, where the Goertzel power of the samples peaks. */
    private fun dominantFrequency(samples: DoubleArray, rate: Int): Double {
        var best = 0.0
        var bestPower = -1.0
        var f = 50.0
        while (f <= 5000) {
            val coeff = 2 * cos(2 * PI * f / rate)
            var s1 = 0.0
            var s2 = 0.0
            for (x in samples) {
                val s = x + coeff * s1 - s2
                s2 = s1
                s1 = s
            }
            val power = s1 * s1 + s2 * s2 - coeff * s1 * s2
            if (power > bestPower) {
                bestPower = power
                best = f
            }
            f += 2
        }
        return best
    }
}
