// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): it serves the parameters that were
// published to it with publish(); fetchAndActivate makes them active; an unknown key reads as "" (false).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor() {
    private var active = mapOf<String, String>()

    /** Every fetch serves what is published now, whatever the interval. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    fun fetchAndActivate(): Task<Boolean> {
        val changed = active != published
        active = published.toMap()
        // Never fails, unlike a real fetch, which can fail when the service is unreachable or
        // throttled.
        return Tasks.forResult(changed)
    }

    fun getString(key: String) = active[key] ?: ""

    fun getBoolean(key: String) = getString(key).lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    companion object {
        private val instance = FirebaseRemoteConfig()
        private var published = mapOf<String, String>()

        @JvmStatic
        fun getInstance() = instance

        /** Publishes a new template of parameters, as the console would. */
        fun publish(parameters: Map<String, String>) {
            published = parameters.toMap()
        }
    }
}
