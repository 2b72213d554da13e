/*
 * Holds the shared preference keys, their defaults and the settings activity request code.
 */
package com.ba.fractioncalculator.settings

object SettingsConsts {
    const val INTENT_REQUEST_CODE_ACTIVITY_SETTINGS = 1

    const val PREF_KEY_COLOR = "pref_color"
    const val PREF_KEY_DARK_THEME = "pref_theme"
    const val PREF_KEY_DECIMAL_SEPARATOR = "pref_decimalSeparator"
    const val PREF_KEY_MIXED_RESULT = "pref_mixedResult"
    const val PREF_KEY_VIBRATION = "pref_vibration"
    const val PREF_KEY_FRACTION_KEYPAD_ALLIGNED_RIGHT = "pref_keypad_alignment"
    const val PREF_KEY_LANGUAGE = "pref_language"

    const val PREF_DEF_VIBRATION = false
    const val PREF_DEF_DARK_THEME = false
    /**
     * This value makes SettingsUtils use the device locale instead of a fixed language.
     */
    const val PREF_DEF_LANGUAGE = "DEFAULT"
    const val PREF_DEF_FRACTION_KEYPAD_ALLIGNED_RIGHT = true
}
