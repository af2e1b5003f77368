/*
 * Starts Koin with one module of app-wide singletons, then applies the saved night mode before any
 * activity opens. Prefs wraps the default shared preferences, and the ad loader, DIComponent and
 * RemoteConfiguration take their arguments from the same graph, so every injection shares one
 * Prefs and one ad loader.
 */
package com.obtetec.recognizer

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.obtetec.recognizer.Helpers.ADS.AdmobInterstitialAds
import com.obtetec.recognizer.Helpers.RemoteConfiguration
import com.obtetec.recognizer.Helpers.Utils.Prefs
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.Helpers.managers.InternetManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

class MainApplication : Application() {
    companion object {
        var didUserSeeAppOpenAds = false
    }

    override fun onCreate() {
        super.onCreate()
        val appModule = module {
            single { Prefs(PreferenceManager.getDefaultSharedPreferences(androidContext())) }
            single { InternetManager(androidContext()) }
            single { AdmobInterstitialAds(get()) }
            // Each get() is resolved by parameter type: Prefs, then AdmobInterstitialAds, then
            // InternetManager.
            single { DIComponent(get(), get(), get()) }
            single { RemoteConfiguration(get()) }
        }
        val koin = startKoin {
            androidContext(this@MainApplication)
            modules(appModule)
        }.koin
        // The dark mode chosen in Settings is applied again at every start.
        AppCompatDelegate.setDefaultNightMode(
            if (koin.get<Prefs>().getBoolean("isNightModeEnabled", false)) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )
    }
}
