/*
 * Reads display and input preferences from PrefsStore, each with a fallback default, and turns
 * them into values the UI uses: a theme color, a decimal separator, a language code, a Locale and
 * several flags. applyTheme combines getThemeColor and isDarkTheme to choose between the color's
 * light and dark style; Android applies setTheme only to views inflated afterwards.
 */
package app.ui

import android.app.Activity
import android.content.Context

import com.ba.fractioncalculator.R

import telemetry.RemoteConfigManager

import app.util.PrefsStore

import config.Precision

import java.util.Locale

object ThemeHelper {
    fun getThemeColor(context: Context): ThemeColor {
        val colors: IntArray = context.resources.getIntArray(R.array.app_colors)
        // The stored preference is a color value, not an index; when nothing is stored, the
        // default is the app_colors entry at Precision.getDefaultColorIndex().
        val color: Int = PrefsStore.getDefaultIntPref(context, PrefsStore.PREF_COLOR, colors[Precision.getDefaultColorIndex()])

        // Stays -1 when the stored color is not in app_colors, and that -1 is passed on to
        // ThemeColor.fromValue.
        var position: Int = -1
        run loop@ {
            colors.forEachIndexed { index, c ->
                if (color == c) {
                    position = index
                    // Leaves run at the first match, so if a color appears twice, the lower index
                    // wins.
                    return@loop
                }
            }
        }

        return ThemeColor.fromValue(position)
    }

    fun getDecimalSeparator(context: Context): String {
        val defaultDecimalSeparator: String = context.resources.getString(R.string.pref_decimalSeparator_default)
        return PrefsStore.getDefaultStringPref(context,
                PrefsStore.PREF_DECIMAL_SEPARATOR,
                defaultDecimalSeparator) ?: defaultDecimalSeparator
    }

    fun getLanguageLocaleCode(context: Context): String {
        var language: String = PrefsStore.getDefaultStringPref(context,
                PrefsStore.PREF_LANG,
                "DEFAULT") ?: "DEFAULT"
        // The "DEFAULT" marker means the app follows the system language, lowercased with
        // Locale.US so the result does not depend on the device locale.
        if ("DEFAULT" == language) {
            language = Locale.getDefault().language.lowercase(Locale.US)
        }
        return language
    }

    @Suppress("WeakerAccess")
    fun getLocale(context: Context): Locale {
        var locale: Locale

        val language: String = PrefsStore.getDefaultStringPref(context,
                PrefsStore.PREF_LANG,
                "DEFAULT") ?: "DEFAULT"
        if ("DEFAULT" == language) {
            locale = Locale.getDefault()
        } else {
            // Expects values like "pt_BR", giving Locale("pt", "BR"); "fr" has no underscore and
            // gives Locale("fr", "").
            val languageOnly: String = language.substring(0, 2)
            val countryPart: String = if (language.contains("_")) {
                language.substring(3)
            } else {
                ""
            }
            locale = Locale(languageOnly, countryPart)
        }

        return locale
    }

    fun isDarkTheme(context: Context): Boolean {
        return PrefsStore.getDefaultBooleanPref(context,
                PrefsStore.PREF_THEME,
                false)
    }

    fun isKeypadAlignment(context: Context): Boolean {
        return PrefsStore.getDefaultBooleanPref(context, PrefsStore.PREF_KEYPAD_ALIGNMENT, true)
    }

    fun isMixedResult(context: Context): Boolean {
        // When nothing is stored, the default comes from remote config rather than a constant.
        return PrefsStore.getDefaultBooleanPref(context,
                PrefsStore.PREF_MIXED_RESULT,
                RemoteConfigManager.isMixedResultDefault())
    }

    fun isVibrationEnabled(context: Context): Boolean {
        return PrefsStore.getDefaultBooleanPref(context,PrefsStore.PREF_VIBRATION, false)
    }

    fun applyTheme(activity: Activity) {
        val color = getThemeColor(activity.applicationContext)
        activity.setTheme(if (isDarkTheme(activity.applicationContext)) {
            color.darkStyle
        } else {
            color.lightStyle
        })
    }
}
