/*
 * Wraps a SharedPreferences instance in typed getters and setters, plus three boolean flags stored
 * under fixed keys. Each setter opens its own editor and saves with apply(), so reads in the same
 * process see the new value at once while the disk write happens later.
 */
package com.obtetec.recognizer.Helpers.Utils

import android.content.SharedPreferences

class Prefs(private val sharedPreferences: SharedPreferences) {
    fun getInt(key: String?, def: Int): Int = sharedPreferences.getInt(key, def)

    fun setInt(key: String?, value: Int) {
        sharedPreferences.edit().apply {
            putInt(key, value)
            apply()
        }
    }

    /**
     * In SharedPreferences, putting a null string removes the key, so a later getString returns
     * the caller's default.
     */
    fun setString(key: String?, value: String?) {
        sharedPreferences.edit().apply {
            putString(key, value)
            apply()
        }
    }

    fun setBoolean(key: String?, value: Boolean) {
        sharedPreferences.edit().apply {
            putBoolean(key, value)
            apply()
        }
    }

    fun setLong(key: String?, value: Long) {
        sharedPreferences.edit().apply {
            putLong(key, value)
            apply()
        }
    }

    /**
     * Unlike the other getters, a missing key always yields 0 here, with no caller-chosen default.
     */
    fun getLong(key: String?): Long = sharedPreferences.getLong(key, 0)

    fun getBoolean(key: String?, def: Boolean): Boolean = sharedPreferences.getBoolean(key, def)
    fun getString(key: String?, def: String): String? = sharedPreferences.getString(key, def)

    /**
     * Stored under the capitalised key "Premium", so any direct getBoolean call must match that
     * case.
     */
    var premium: Boolean
        get() = sharedPreferences.getBoolean("Premium", false)
        set(value) {
            sharedPreferences.edit().apply {
                putBoolean("Premium", value)
                apply()
            }
        }

    var hasRated:Boolean
        get() = sharedPreferences.getBoolean("hasRated",false)
        set(value) =
            sharedPreferences.edit().putBoolean("hasRated", value).apply()

    var hasIdentified:Boolean
        get() = sharedPreferences.getBoolean("hasIdentified",false)
        set(value) =
            sharedPreferences.edit().putBoolean("hasIdentified", value).apply()


}
