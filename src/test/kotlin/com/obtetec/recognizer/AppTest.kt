/*
 * Base for Robolectric tests. One MusicApiServer serves the Spotify and Last.fm calls, and each
 * test points AppConfig's base URLs at it. After each test, Koin and two static holders are
 * cleared so the next test's application starts fresh. idleUntil and idleFor drive the main looper
 * while background threads work.
 */
package com.obtetec.recognizer

import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import com.obtetec.recognizer.Helpers.ADS.ConsentHelper
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import musiccatalog.MusicApiServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Points the app at the Spotify/Last.fm stand-in and stops what each test's application started. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * Lazy, so the server starts with the first test that reads api and is then shared by the
         * rest.
         */
        val api: MusicApiServer by lazy { MusicApiServer().start() }
    }

    @Before
    fun pointAtStandIns() {
        AppConfig.spotifyApiBase = api.baseUrl
        AppConfig.lastFmApiBase = api.baseUrl
    }

    @After
    fun stopApp() {
        // Needed because every test's application calls startKoin in onCreate, and Koin refuses a
        // second start.
        stopKoin()
        // The consent helper is a process-wide singleton holding the last application's preferences.
        ConsentHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // AppCompat keeps each live activity's delegate in a static set, and tests don't destroy their activities:
        // a later night-mode change would recreate them all.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
    }

    /** Runs the main looper, 50 ms of clock at a time, while background work finishes, until done() holds. */
    fun idleUntil(seconds: Long = 10, done: () -> Boolean) {
        // Timed by the wall clock, since background threads run in real time; each pass moves the
        // looper clock 50 ms.
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** Lets seconds of background work and main looper run, for what must not happen. */
    fun idleFor(seconds: Long) {
        runCatching { idleUntil(seconds) { false } }
    }
}
