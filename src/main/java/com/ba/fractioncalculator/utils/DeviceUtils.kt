/*
 * Provides small device helpers: a short vibration, the country and language of the first
 * configured locale, and a manufacturer-plus-model name. The vibration is gated by the user's
 * vibration setting and chooses between VibrationEffect on API 26 and later and the deprecated
 * duration-only call below that.
 */
package com.ba.fractioncalculator.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.ba.fractioncalculator.settings.SettingsUtils

object DeviceUtils {
    private const val VIBRATION_MILLISECONDS = 30L

    fun vibrate(context: Context) {
        if (!SettingsUtils.isVibrationOn(context)) {
            return
        }
        // Returns silently when no vibrator service is obtained, so callers need no null check of
        // their own.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        if (VersionUtils.is26orGreater()) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MILLISECONDS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(VIBRATION_MILLISECONDS)
        }
    }

    fun getDeviceCountry(context: Context): String? {
        return context.resources.configuration.locales[0]?.country
    }

    fun getDeviceLanguage(context: Context): String? {
        return context.resources.configuration.locales[0]?.language
    }

    fun getDeviceName(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }
}
