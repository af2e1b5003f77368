/*
 * Reports whether the device is online by asking ConnectivityManager for the active network each
 * time the property is read.
 */
package com.obtetec.recognizer.Helpers.managers

import android.content.Context
import android.net.ConnectivityManager

class InternetManager(private val context: Context) {
    /** Read afresh on each access: true while the active network is connected. */
    @Suppress("DEPRECATION")
    val isInternetConnected: Boolean
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected == true
}
