/*
 * Fetches Firebase Remote Config when the device is online and copies three values into the shared
 * preferences held by the Koin DIComponent. checkRemoteConfigAsync turns the callback-based fetch
 * Task into a suspend function. It returns false with no network, true once values are fetched,
 * activated and stored, and false on a fetch or parse error.
 */
package com.obtetec.recognizer.Helpers

import android.util.Log

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.Helpers.managers.InternetManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RemoteConfiguration(private val internetManager: InternetManager) : KoinComponent {

    private val mainDic: DIComponent by inject()
    private val configTag = "REMOTE_CONFIG"
    private val remoteConfig = Firebase.remoteConfig

    /**
     * Runs on Dispatchers.IO and suspends until the offline check or one of the Task listeners
     * resumes the continuation.
     */
    suspend fun checkRemoteConfigAsync(): Boolean = withContext(Dispatchers.IO) {
        suspendCoroutine { continuation ->
            if (!internetManager.isInternetConnected) {
                continuation.resume(false)
                return@suspendCoroutine
            }

            try {
                val configSettings = remoteConfigSettings {
                    // 24 * 60 * 60 = 86400 seconds, so within a day of a successful fetch the SDK
                    // may serve cached values instead of calling the server.
                    minimumFetchIntervalInSeconds = 24 * 60 * 60 // 24 hours
                }
                
                remoteConfig.setConfigSettingsAsync(configSettings)
                remoteConfig.fetchAndActivate()
                    .addOnSuccessListener {
                        try {
                            // A vCode that is not a base-10 integer throws NumberFormatException.
                            // The catch below turns it into false before anything is stored.
                            val vCode = remoteConfig.getString("vCode").toInt()
                            val isShowTokenFromFB = remoteConfig.getBoolean("showToknFromFB")
                            val shazToken = remoteConfig.getString("shazTok")

                            // Store values in SharedPreferences
                            mainDic.sharedPreferenceUtils.apply {
                                // These writes run only after all three values have been read, so
                                // a read failure leaves the earlier stored values unchanged.
                                setInt("fbversioncode", vCode)
                                setBoolean("isshowtokenfromfb", isShowTokenFromFB)
                                setString("shaztokenfromfb", shazToken)
                            }

                            Log.d(configTag, "checkRemoteConfig: Fetched Successfully")
                            continuation.resume(true)
                        } catch (e: Exception) {
                            Log.e(configTag, "Error updating remote values", e)
                            continuation.resume(false)
                        }
                    }
                    .addOnFailureListener { exception ->
                        Log.e(configTag, "Failed to fetch remote config", exception)
                        // A failed fetch, for example from a network error, resumes with false and
                        // leaves stored preferences untouched.
                        continuation.resume(false)
                    }
            } catch (e: Exception) {
                Log.e(configTag, "Error in checkRemoteConfigAsync", e)
                continuation.resume(false)
            }
        }
    }
}
