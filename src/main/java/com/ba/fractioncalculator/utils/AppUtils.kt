/*
 * Reads and writes two key-value stores. A private SharedPreferences file named after the package
 * holds app state such as the ad-free flag and a last-watched timestamp. The default
 * SharedPreferences is what the getUserPreference methods read. Ads count as disabled when any of
 * three checks holds: the ad-free flag is set, the stored timestamp falls within a fixed window,
 * or the install is younger than a remote-config number of minutes.
 */
package com.ba.fractioncalculator.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo

import androidx.preference.PreferenceManager

import com.ba.fractioncalculator.firebaseservices.FirebaseRemoteConfigService

object AppUtils {
    private const val PREF_LAST_WATCHED_ADD_TIMESTAMP: String = "fc.last_watched_add_timestamp_1"
    private const val PREF_AD_FREE: String = "fc.ad_free"

    const val PREF_LANG: String = "pref_language"
    const val PREF_DECIMAL_SEPARATOR: String = "pref_decimalSeparator"
    const val PREF_THEME: String = "pref_theme"
    const val PREF_KEYPAD_ALIGNMENT: String = "pref_keypad_alignment"
    const val PREF_MIXED_RESULT: String = "pref_mixedResult"
    const val PREF_COLOR: String = "pref_color"
    const val PREF_VIBRATION: String = "pref_vibration"

    /**
     * Every private-file accessor goes through this name: a package name p gives the file
     * p_fractions_pref.
     */
    private fun getPrefsName(context: Context): String {
        return "${context.packageName}_fractions_pref"
    }

    fun getBooleanPref(context: Context, key: String, defaultValue: Boolean): Boolean {
        return context
            .getSharedPreferences(getPrefsName(context),
                    Context.MODE_PRIVATE)
            .getBoolean(key, defaultValue)
    }

    private fun getLongPref(context: Context, key: String, defaultValue: Long): Long {
        return context
            .getSharedPreferences(getPrefsName(context),
                    Context.MODE_PRIVATE)
            .getLong(key, defaultValue)
    }

    /**
     * True only when the stored timestamp is not in the future and is at most 76200000 ms old.
     * With nothing stored, the default 0 puts now far outside the window, so the result is false.
     */
    private fun isAdRecentlyWatched(context: Context): Boolean {
        val lastTimestampValue: Long = getLongPref(context, PREF_LAST_WATCHED_ADD_TIMESTAMP, 0L)
        val now: Long = System.currentTimeMillis()
        return (now >= lastTimestampValue) && (now - lastTimestampValue <= 76200000L)
    }

    private fun isNewInstall(context: Context): Boolean {
        // Minutes from remote config become milliseconds; for example, 30 gives 1,800,000. A value
        // of 0 makes the window empty, so the install never counts as new.
        val timeFrame: Long = (FirebaseRemoteConfigService.getNoAdsMinutesAfterInstall()).toLong() * 60 * 1000
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val timeSinceInstall: Long = System.currentTimeMillis() - packageInfo.firstInstallTime
        // A zero or negative time since install, as with a clock set before the install time,
        // counts as not new.
        return (timeSinceInstall < timeFrame) && (timeSinceInstall > 0)
    }

    /**
     * The result is nullable only because SharedPreferences.getString is declared nullable; a
     * missing key yields defaultValue.
     */
    fun getSavedStringField(context: Context, key: String, defaultValue: String): String? {
        return context
            .getSharedPreferences(getPrefsName(context),
                    Context.MODE_PRIVATE)
            .getString(key, defaultValue)
    }

    fun getUserPreferenceAsBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)
    }

    @Suppress("WeakerAccess")
    fun getUserPreferenceAsInteger(context: Context, key: String, defaultValue: Int?): Int {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A null defaultValue makes the !! throw, so callers must pass a value.
        return sharedPref.getInt(key, defaultValue!!)
    }

    @Suppress("WeakerAccess")
    fun getUserPreferenceAsString(context: Context, key: String, defaultValue: String): String? {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPref.getString(key, defaultValue)
    }

    fun isAdsDisabled(context: Context): Boolean {
        // Evaluation short-circuits in order, so isNewInstall, which queries the package manager
        // and remote config, runs only when the flag and the timestamp check are both false.
        return (getBooleanPref(context, PREF_AD_FREE, false)
                || isAdRecentlyWatched(context)
                || isNewInstall(context))
    }

    fun isAdFreePurchased(context: Context): Boolean {
        return getBooleanPref(context, PREF_AD_FREE, false)
    }

    fun isEnabled(): Boolean {
        return true
    }

    fun putBooleanPref(context: Context, key: String, value: Boolean) {
        val editor: SharedPreferences.Editor = context
            .getSharedPreferences(getPrefsName(context),
                    Context.MODE_PRIVATE)
            .edit()
        editor.putBoolean(key, value)
        // apply() changes the in-memory value at once and writes to disk in the background.
        editor.apply()
    }

    fun saveStringField(context: Context, key: String, value: String) {
        val editor: SharedPreferences.Editor = context
            .getSharedPreferences(getPrefsName(context),
                    Context.MODE_PRIVATE)
            .edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun setAdFree(context: Context, value: Boolean) {
        // This writes the same flag that isAdFreePurchased and isAdsDisabled read.
        putBooleanPref(context, PREF_AD_FREE, value)
    }

    fun shouldShowAds(context: Context): Boolean {
        return (!isAdsDisabled(context))
    }
}
