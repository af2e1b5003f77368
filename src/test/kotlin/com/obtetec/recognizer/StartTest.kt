/*
 * Publishes remote parameters, builds Main, waits with idleUntil until the home view is visible,
 * then checks that the splash is gone, the listen button shows and Main.tokenCompanion equals the
 * published shazTok value.
 */
package com.obtetec.recognizer

import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obtetec.recognizer.activities.Main
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun startReadsTheRemoteTokenAndEndsOnTheHomePage() {
        FirebaseRemoteConfig.publish(mapOf("vCode" to "7", "showToknFromFB" to "true", "shazTok" to "remote-token"))
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        idleUntil { main.findViewById<View>(R.id.home).visibility == View.VISIBLE }
        // Published parameters are process-wide state, so emptying them keeps these values out of
        // any later fetch.
        FirebaseRemoteConfig.publish(emptyMap())
        assertEquals(View.GONE, main.splashPr.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.listenButton).visibility)
        assertEquals("remote-token", Main.tokenCompanion)
    }
}
