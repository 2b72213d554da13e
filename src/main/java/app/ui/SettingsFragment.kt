/*
 * Shows the settings screen inflated from R.xml.preferences and keeps the language and
 * decimal-separator summaries showing their chosen entries. While the fragment is resumed it
 * listens for preference changes. A change to language, color, theme or keypad alignment finishes
 * the hosting activity and starts it again. Any other key only refreshes its summary. Colour
 * pickers are shown through SpectrumPreferenceCompat, and every other dialog goes through the
 * default handling.
 */
package app.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.ba.fractioncalculator.R
import com.thebluealliance.spectrum.SpectrumPreferenceCompat

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Only the language and decimal-separator keys change a summary, set to the selected entry's
     * display text (null while nothing is selected). Other keys, including pref_theme and
     * pref_keypad_alignment, fall through with no effect.
     */
    private fun updateSummary(key: String) {
        val pref: Preference? = findPreference(key)
        if ("pref_language" == key && pref != null) {
            pref.summary = (pref as ListPreference).entry
        } else if ("pref_decimalSeparator" == key && pref != null) {
            pref.summary = (pref as ListPreference).entry
        }
    }

    /**
     * Runs once after inflation, so summaries reflect the stored values before any change arrives.
     */
    private fun updateSummaries() {
        updateSummary("pref_language")
        updateSummary("pref_decimalSeparator")
        updateSummary("pref_theme")
        updateSummary("pref_keypad_alignment")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        updateSummaries()
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // The library returns true when it has shown its own dialog for this preference; only
        // otherwise does the default handling run.
        if (!SpectrumPreferenceCompat.onDisplayPreferenceDialog(preference, this)) {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onPause() {
        // The listener is removed before super.onPause and added after super.onResume, so changes
        // are handled only while the screen is in the foreground.
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        var activity: FragmentActivity?
        var intent: Intent
        // Each of the four branches finishes the activity, then starts an intent for that same
        // class with FLAG_ACTIVITY_CLEAR_TOP. If the fragment has no activity, the safe calls skip
        // finish and start.
        if ("pref_language" == key) {
            activity = this.activity
            activity?.finish()
            intent = Intent(activity, activity?.javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(intent)
        } else if ("pref_color" == key) {
            activity = this.activity
            activity?.finish()
            intent = Intent(activity, activity?.javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(intent)
        } else if ("pref_theme" == key) {
            activity = this.activity
            activity?.finish()
            intent = Intent(activity, activity?.javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(intent)
        } else if ("pref_keypad_alignment" == key) {
            activity = this.activity
            activity?.finish()
            intent = Intent(activity, activity?.javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(intent)
        } else if (key != null) {
            updateSummary(key)
        }
    }
}
