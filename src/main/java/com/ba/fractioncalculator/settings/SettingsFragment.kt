/*
 * Builds the settings screen from R.xml.preferences and reacts to changes while it is visible. For
 * the language and decimal separator lists, the summary shows the label of the selected entry.
 * Changing the language, color, dark theme or keypad alignment finishes the host activity and
 * starts a new instance of it, so those settings take effect. Changes to any other key only
 * refresh that preference's summary. The listener is registered in onResume and removed in
 * onPause, so changes made while the screen is paused are not handled. Dialogs that the Spectrum
 * library can show are left to it, and all others use the default dialog.
 */
package com.ba.fractioncalculator.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.ba.fractioncalculator.R
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_COLOR
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_DARK_THEME
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_DECIMAL_SEPARATOR
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_FRACTION_KEYPAD_ALLIGNED_RIGHT
import com.ba.fractioncalculator.settings.SettingsConsts.PREF_KEY_LANGUAGE
import com.thebluealliance.spectrum.SpectrumPreferenceCompat

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private fun setInitialPreferenceSummaries() {
        setPreferenceSummary(PREF_KEY_LANGUAGE)
        setPreferenceSummary(PREF_KEY_DECIMAL_SEPARATOR)
        setPreferenceSummary(PREF_KEY_DARK_THEME)
        setPreferenceSummary(PREF_KEY_FRACTION_KEYPAD_ALLIGNED_RIGHT)
    }

    /**
     * Only the language and decimal separator keys get a summary, which is the display label of
     * the chosen value. Any other key leaves the preference unchanged.
     */
    private fun setPreferenceSummary(key: String) {
        val preference = findPreference<Preference>(key)
        if (PREF_KEY_LANGUAGE == key) {
            preference?.summary = (preference as ListPreference).entry
        } else if (PREF_KEY_DECIMAL_SEPARATOR == key) {
            preference?.summary = (preference as ListPreference).entry
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        setInitialPreferenceSummaries()
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // Check if the preference handled its own dialog.
        if (!SpectrumPreferenceCompat.onDisplayPreferenceDialog(preference, this)) {
            // If not, show default dialog.
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (PREF_KEY_LANGUAGE == key) {
            // The activity is finished first, then a fresh instance of the same class is started
            // with CLEAR_TOP, so it is rebuilt under the new locale.
            activity?.finish()
            val intent = Intent(activity, activity?.javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(intent)
        } else if (PREF_KEY_COLOR == key) {
            activity?.finish()
            val intent = Intent(activity, activity?.javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(intent)
        } else if (PREF_KEY_DARK_THEME == key) {
            activity?.finish()
            val intent = Intent(activity, activity?.javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(intent)
        } else if (PREF_KEY_FRACTION_KEYPAD_ALLIGNED_RIGHT == key) {
            activity?.finish()
            val intent = Intent(activity, activity?.javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(intent)
        } else {
            // For example, picking a different decimal separator updates the label shown under
            // that preference.
            setPreferenceSummary(key)
        }
    }
}
