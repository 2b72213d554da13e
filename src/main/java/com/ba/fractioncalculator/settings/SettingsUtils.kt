/*
 * Reads user preferences through AppUtils, falling back to a default when a value is missing, and
 * turns them into values the app uses. The stored color is matched by its position in
 * R.array.app_colors to a ColorTheme. The language preference becomes either a language code or a
 * Locale, and the sentinel "DEFAULT" stands for the device locale. updateThemeForActivity combines
 * the color theme with the dark theme flag to set an activity's theme.
 */
package com.ba.fractioncalculator.settings

import android.app.Activity
import android.content.Context

import com.ba.fractioncalculator.AppConsts
import com.ba.fractioncalculator.R
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_DEF_DARK_THEME
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_DEF_FRACTION_KEYPAD_ALLIGNED_RIGHT
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_DEF_LANGUAGE
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_DEF_VIBRATION
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_COLOR
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_DARK_THEME
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_DECIMAL_SEPARATOR
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_FRACTION_KEYPAD_ALLIGNED_RIGHT
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_LANGUAGE
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_MIXED_RESULT
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_VIBRATION
import com.ba.fractioncalculator.utils.AppUtils

import java.util.Locale

object SettingsUtils {
    fun getColorTheme(context: Context): ColorTheme {
        val colorList = context.resources.getIntArray(R.array.app_colors)
        // When no color is stored, the default is the entry at
        // AppConsts.DEFAULT_COLOR_POSITION_IN_LIST.
        val selectedColor =
            AppUtils.getUserPreferenceAsInteger(
                    context,
                    PREF_KEY_COLOR,
                    colorList[AppConsts.DEFAULT_COLOR_POSITION_IN_LIST]
            )

        // If the stored color matches no array entry, -1 is passed unchanged to
        // ColorTheme.getValueOf.
        var selectedColorIndex = -1
        for (i in colorList.indices) {
            if (selectedColor == colorList[i]) {
                selectedColorIndex = i
                break
            }
        }
        return ColorTheme.getValueOf(selectedColorIndex)
    }

    fun getDecimalSeparator(context: Context): String {
        val defaultSeparator = context.resources.getString(R.string.pref_decimalSeparator_default)
        // The elvis operator also covers a null result from AppUtils.
        return AppUtils.getUserPreferenceAsString(
                context,
                PREF_KEY_DECIMAL_SEPARATOR,
                defaultSeparator
        ) ?: defaultSeparator
    }

    fun getLanguageLocaleCode(context: Context): String {
        var selectedLanguagePreference = AppUtils.getUserPreferenceAsString(context, PREF_KEY_LANGUAGE, PREF_DEF_LANGUAGE)
                ?: PREF_DEF_LANGUAGE
        if (PREF_DEF_LANGUAGE == selectedLanguagePreference) {
            // Lowercasing with Locale.US keeps the result independent of the device's case rules.
            // For example, a device set to en_GB gives "en", while a stored "pt_BR" is returned
            // unchanged.
            selectedLanguagePreference = Locale.getDefault().language.lowercase(Locale.US)
        }
        return selectedLanguagePreference
    }

    fun getLocale(context: Context): Locale {
        val currentLanguage =
            AppUtils.getUserPreferenceAsString(context, PREF_KEY_LANGUAGE, PREF_DEF_LANGUAGE)
                ?: PREF_DEF_LANGUAGE
        return if (PREF_DEF_LANGUAGE == currentLanguage) {
            Locale.getDefault()
        } else {
            // The value must be at least two characters long, with the country expected after an
            // underscore at index 2. For example, "pt_BR" becomes Locale("pt", "BR") and "de"
            // becomes Locale("de", "").
            Locale(
                currentLanguage.substring(0, 2),
                if (currentLanguage.contains("_")) currentLanguage.substring(3) else ""
            )
        }
    }

    fun isDarkThemeSelected(context: Context): Boolean {
        return AppUtils.getUserPreferenceAsBoolean(context, PREF_KEY_DARK_THEME, PREF_DEF_DARK_THEME)
    }

    fun isFractionKeypadAlignedOnRight(context: Context): Boolean {
        return AppUtils.getUserPreferenceAsBoolean(
                context,
                PREF_KEY_FRACTION_KEYPAD_ALLIGNED_RIGHT,
                PREF_DEF_FRACTION_KEYPAD_ALLIGNED_RIGHT
        )
    }

    fun isMixedResult(context: Context): Boolean {
        // Unlike the other flags, this default is the literal false rather than a SettingsConsts
        // constant.
        return AppUtils.getUserPreferenceAsBoolean(context, PREF_KEY_MIXED_RESULT, false)
    }

    fun isVibrationOn(context: Context): Boolean {
        return AppUtils.getUserPreferenceAsBoolean(context, PREF_KEY_VIBRATION, PREF_DEF_VIBRATION)
    }

    fun updateThemeForActivity(activity: Activity) {
        val context = activity.applicationContext

        val colorTheme = getColorTheme(context)
        // setTheme only affects views inflated after this call, and the dark flag picks between
        // the two style resources of the same color theme.
        if (isDarkThemeSelected(context)) {
            activity.setTheme(colorTheme.darkTheme)
        } else {
            activity.setTheme(colorTheme.theme)
        }
    }
}
