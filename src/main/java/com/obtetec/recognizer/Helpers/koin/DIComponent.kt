package com.obtetec.recognizer.Helpers.koin

import com.obtetec.recognizer.Helpers.ADS.AdmobInterstitialAds
import com.obtetec.recognizer.Helpers.Utils.Prefs
import com.obtetec.recognizer.Helpers.managers.InternetManager

/** The app-wide helpers that activities and adapters reach through Koin. */
class DIComponent(
    val sharedPreferenceUtils: Prefs,
    val admobInterstitialAds: AdmobInterstitialAds,
    val internetManager: InternetManager
)
