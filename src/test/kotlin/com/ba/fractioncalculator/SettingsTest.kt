/*
 * Checks that each setting changed on the settings screen takes effect on the calculator: decimal
 * separator, mixed result, theme and colour, keypad side, language and vibration. changeSettings
 * opens SettingsActivity from the drawer and builds it from the started intent. It then lets a
 * test act on the SettingsFragment, destroys the settings activity, and calls the calculator's
 * onActivityResult by reflection with RESULT_CANCELED and no data.
 */
package com.ba.fractioncalculator

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.ba.fractioncalculator.settings.SettingsConsts
import com.ba.fractioncalculator.settings.SettingsFragment
import com.ba.fractioncalculator.utils.UiUtils
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val controller = Robolectric.buildActivity(MainFractionCalculatorActivity::class.java).setup()
    private val activity get() = controller.get()

    private fun press(vararg names: String) = Screen.press(activity, *names)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the settings from the drawer, lets [change] act on the settings screen, and comes back. */
    private fun changeSettings(change: (SettingsFragment) -> Unit) {
        press("nav_settings")
        // The drawer item starts the settings for a result, and the intent and request code it
        // used are read back here.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)
        // Robolectric doesn't launch started activities, so the settings activity is built here
        // from that same intent.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup()
        // The fragment is looked up in android.R.id.content, the container where the settings
        // activity is expected to place it.
        change(settings.get().supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment)
        idle()
        settings.pause().stop().destroy()
        // the result of the settings screen started for it (Robolectric matches results to intents,
        // and the settings screen restarting itself on some changes starts an equal intent)
        assertEquals(SettingsConsts.INTENT_REQUEST_CODE_ACTIVITY_SETTINGS, started.requestCode)
        // onActivityResult is called by reflection, with the result code RESULT_CANCELED and null
        // data. That leaves the request code as the only thing telling the calculator which screen
        // it came back from.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onActivityResult",
            ClassParameter.from(Int::class.java, started.requestCode),
            ClassParameter.from(Int::class.java, Activity.RESULT_CANCELED),
            ClassParameter.from(Intent::class.java, null))
        idle()
    }

    private fun SettingsFragment.click(key: String) {
        findPreference<Preference>(key)!!.performClick()
        idle()
    }

    /** Picks an entry of a list preference in its dialog. */
    private fun SettingsFragment.choose(key: String, position: Int) {
        click(key)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking a row of the list dialog picks that entry by position, 0 being the first.
        dialog.listView.performItemClick(null, position, 0)
        idle()
    }

    @Test
    fun theDecimalSeparatorShowsInEveryNumber() {
        // The assertions below expect position 1 of the separator list to be the comma.
        changeSettings { it.choose("pref_decimalSeparator", 1) }

        press("btn_1_up", "btn_2_down", "btn_equals")
        // 1/2 = 0.5, shown with the chosen comma as 0,5.
        assertEquals("0,5", Screen.text(activity, R.id.text_decimal_result))
        press("btn_1", "btn_decimal", "btn_2", "btn_5")
        assertEquals("1,25", Screen.text(activity, R.id.container_card_view_expression_main))
    }

    @Test
    fun mixedResultShowsTheWholePartOfTheResult() {
        press("btn_1", "btn_1_up", "btn_2_down", "btn_plus", "btn_1_up", "btn_3_down", "btn_equals")
        assertEquals("1 1/2 + 1/3 = 11/6", Screen.text(activity, R.id.container_card_view_expression_main))

        changeSettings { it.click("pref_mixedResult") }
        press("btn_1", "btn_1_up", "btn_2_down", "btn_plus", "btn_1_up", "btn_3_down", "btn_equals")

        assertEquals("1 1/2 + 1/3 = 1 5/6", Screen.text(activity, R.id.container_card_view_expression_main))
        // The decimals are those of the value itself, 11/6, whether it is shown mixed or improper.
        assertEquals("1.833333333", Screen.text(activity, R.id.text_decimal_result))
    }

    @Test
    fun darkThemeAndColourAreAppliedToTheCalculator() {
        // The default primary colour, before any setting is changed.
        assertEquals(Color.parseColor("#2196F3"), UiUtils.getPrimaryColor(activity))

        changeSettings { settings ->
            settings.click("pref_color")
            val dialog = ShadowDialog.getLatestDialog()
            val colours = mutableListOf<View>()
            // Walks the dialog's whole view tree and collects the colour swatches by class simple
            // name, since they are found without an id.
            fun collect(view: View) {
                if (view.javaClass.simpleName == "ColorItem") colours.add(view)
                if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
            }
            collect(dialog.window!!.decorView)
            // Picking the first swatch must finish the settings activity, as the assertion below
            // checks.
            colours[0].performClick()
            idle()
            assertTrue(settings.requireActivity().isFinishing)
        }
        changeSettings { it.click("pref_theme") }

        // The primary colour is now expected to be the first swatch's colour, and the dark theme
        // turns the expression text white.
        assertEquals(Color.parseColor("#F44336"), UiUtils.getPrimaryColor(activity))
        assertEquals(Color.WHITE, UiUtils.getExpressionTextColor(activity))
    }

    @Test
    fun theFractionKeypadGoesLeftOrRight() {
        val keypads = activity.findViewById<LinearLayout>(R.id.layout_keypads)
        // By default the fraction keypad is the second child of layout_keypads. After the
        // alignment setting is clicked, it is expected to be the first.
        assertEquals(R.id.layout_keypad_fraction, keypads.getChildAt(1).id)

        changeSettings { it.click("pref_keypad_alignment") }

        // layout_keypads is looked up again rather than reusing the earlier reference.
        assertEquals(R.id.layout_keypad_fraction, activity.findViewById<LinearLayout>(R.id.layout_keypads).getChildAt(0).id)
    }

    @Test
    fun theChosenLanguageShowsItsStrings() {
        changeSettings { it.choose("pref_language", 2) }

        // Position 2 of the language list is expected to be Spanish, which the title, the drawer
        // items and the toasts all show.
        assertEquals("Calculadora de fracciones", activity.title.toString())
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals("Historial", menu.findItem(R.id.nav_history).title.toString())
        press("btn_1", "btn_div", "btn_0", "btn_equals")
        assertEquals("No se puede dividir entre cero", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun keysVibrateOnlyWhenTheSettingIsOn() {
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        press("btn_1")
        // The shadow vibrator's milliseconds value stays 0 while nothing has vibrated.
        assertEquals(0L, vibrator.milliseconds)

        changeSettings { it.click("pref_vibration") }
        press("btn_2")

        // Once the vibration setting is on, a key press vibrates for 30 ms.
        assertEquals(30L, vibrator.milliseconds)
    }
}
