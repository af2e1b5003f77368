package com.obtetec.recognizer.Helpers.Utils

import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.androidlib.folder.Home

object AppConfig {

    /**
     * Each value comes from a new Home instance and is computed once, when AppConfig is first
     * accessed.
     */
    var shazLocalTokn: String? = Home().strone()
    var carLocalksy: String? = Home().strtwo()
    var carLocalSecrttkry: String? = Home().strthree()
    var getRemoteStringCheck: String? = Home().strfor()

    // Where the Spotify Web API and Last.fm are reached; a run or test may point them elsewhere.
    var spotifyApiBase = "https://api.spotify.com"
    var lastFmApiBase = "http://ws.audioscrobbler.com"


    // Mode 0 uses the system bar inset, mode 1 adds the given margin to it, any other mode clears the margin.
    fun insetsViews(allview: View?, topInset: Int, topMargin: Int, bottomInset: Int, bottomMargin: Int) {
        // A null view throws here.
        ViewCompat.setOnApplyWindowInsetsListener(allview!!) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Throws ClassCastException unless the view's parent supplies margin layout params.
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = when (topInset) {
                0 -> insets.top
                1 -> insets.top + topMargin
                else -> 0
            }

            params.bottomMargin = when (bottomInset) {
                0 -> insets.bottom
                1 -> insets.bottom + bottomMargin
                else -> 0
            }
            v.layoutParams = params

            // Returning CONSUMED keeps child views from receiving these insets.
            WindowInsetsCompat.CONSUMED
        }
    }
}
