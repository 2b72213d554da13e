/*
 * Opens the settings screen: theme and language are applied before super.onCreate, and then
 * SettingsFragment fills the content view. The fragment is added only on a fresh start, since
 * after recreation the fragment manager restores it.
 */
package com.ba.fractioncalculator

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ba.fractioncalculator.settings.SettingsFragment

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyThemeAndLanguage()
        super.onCreate(savedInstanceState)
        setTitle(R.string.menu_settings)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }
}
