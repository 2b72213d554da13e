/*
 * Exercises the main calculator screen end to end under Robolectric. It covers what the start
 * shows, calculating, sharing, keeping the expression across a restart, error toasts, editing by
 * tapping units, the power and more keys, repeating delete, and analytics events. Tests press keys
 * by id name through Screen and read the main expression card as text, with a fraction written
 * up/down and a power as ^n. The controller is a var so a test can destroy the activity and build
 * a fresh one that reads back what the previous one stored.
 */
package com.ba.fractioncalculator

import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainFractionCalculatorActivityTest {

    private var controller: ActivityController<MainFractionCalculatorActivity> = start()
    private val activity get() = controller.get()

    private fun start() = Robolectric.buildActivity(MainFractionCalculatorActivity::class.java).setup()

    private fun press(vararg names: String) = Screen.press(activity, *names)

    private fun expression() = Screen.text(activity, R.id.container_card_view_expression_main)

    /**
     * findViewById can return null for the share item's view, and that case counts as not shown.
     */
    private fun shareShown() = activity.findViewById<View>(R.id.menu_item_share_result)?.isShown == true

    /**
     * Gets a child of the main expression's RecyclerView, one view per unit, with 0 being the
     * first unit.
     */
    private fun unitView(position: Int) =
        activity.findViewById<ViewGroup>(R.id.container_card_view_expression_main)
            .findViewById<RecyclerView>(R.id.recycler_view_expression).getChildAt(position)

    @Test
    fun startShowsTheCalculatorScreen() {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_view_keypad).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_view_solution).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ad_view_container).visibility)
        assertEquals("", expression())
        assertFalse(shareShown())
    }

    @Test
    fun calculateShowsTheResultItsDecimalsAndTheShareItem() {
        // btn_1 followed by the 1/2 keys builds the mixed number 1 1/2.
        press("btn_1", "btn_1_up", "btn_2_down", "btn_plus", "btn_1_up", "btn_3_down")
        assertEquals("1 1/2 + 1/3", expression())
        assertFalse(shareShown())

        press("btn_equals")

        // 1 1/2 + 1/3 = 3/2 + 1/3 = 9/6 + 2/6 = 11/6. By default the result stays an improper
        // fraction.
        assertEquals("1 1/2 + 1/3 = 11/6", expression())
        // 11/6 is 1.8333…, shown to nine decimal places.
        assertEquals("1.833333333", Screen.text(activity, R.id.text_decimal_result))
        assertTrue(shareShown())

        // A digit typed after a result starts a new expression, which hides the share item and the
        // decimal result.
        press("btn_5")
        assertEquals("5", expression())
        assertFalse(shareShown())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.text_decimal_result).visibility)
    }

    @Test
    fun shareSendsTheCalculation() {
        press("btn_3", "btn_mult", "btn_2", "btn_equals", "menu_item_share_result")

        // Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent carrying the
        // calculation as text.
        val chooser = shadowOf(activity).nextStartedActivity
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("3 × 2 = 6", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theExpressionIsKeptForTheNextStart() {
        press("btn_2", "btn_plus", "btn_3_up", "btn_4_down")
        // The typed expression is expected to be stored when the activity is destroyed and loaded
        // by the next start.
        controller.pause().stop().destroy()

        controller = start()

        assertEquals("2 + 3/4", expression())
        press("btn_equals")
        assertEquals("2 + 3/4 = 11/4", expression())
    }

    @Test
    fun eachErrorHasItsOwnMessage() {
        // Each case continues from what the previous case left, so every case after the first
        // begins with btn_clear. Some errors appear while typing, without equals: + after an
        // unfinished 1/, or ) with no open parenthesis.
        val cases = listOf(
            listOf("btn_1_up", "btn_plus") to R.string.msg_fraction_not_completed,
            listOf("btn_clear", "btn_1", "btn_rpar") to R.string.msg_parenthesis_not_allowed,
            listOf("btn_clear", "btn_lpar", "btn_1", "btn_plus", "btn_2", "btn_equals") to R.string.msg_parentheses_not_completed,
            listOf("btn_clear", "btn_1", "btn_div", "btn_0", "btn_equals") to R.string.msg_division_by_zero,
            listOf("btn_clear", "btn_5", "btn_percent", "btn_plus", "btn_1", "btn_equals") to R.string.msg_percentage_not_allowed,
            listOf("btn_clear", "btn_1_up", "btn_equals") to R.string.msg_fraction_not_completed)
        for ((keys, message) in cases) {
            // The toasts are reset so that a toast from an earlier case can't pass for this one.
            ShadowToast.reset()
            press(*keys.toTypedArray())
            assertEquals(keys.toString(), activity.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // a failed calculation leaves the expression as it was typed
        assertEquals("1/", expression())
    }

    @Test
    fun tappingAUnitSelectsItForEditing() {
        press("btn_1", "btn_plus", "btn_2")

        // Selecting the first unit, 1, makes the next digit append to it instead of to the last
        // unit, which gives 15 + 2.
        unitView(0).performClick()
        press("btn_5")

        assertEquals("15 + 2", expression())
    }

    @Test
    fun tappingTheLeftSideOfACalculationBringsItBack() {
        press("btn_1", "btn_plus", "btn_2", "btn_equals")
        assertEquals("1 + 2 = 3", expression())

        unitView(0).performClick()
        // The effect of the click is posted, so the looper is idled before the expression is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("1 + 2", expression())
        assertFalse(shareShown())
        press("btn_4", "btn_equals")
        // Tapping unit 0 also selected it, so 4 appends to 1, and 14 + 2 = 16.
        assertEquals("14 + 2 = 16", expression())
    }

    @Test
    fun powerModeTypesThePowerWithBoldDigits() {
        // btn_pwr toggles power mode. While it is on, the digit keys are bold and type the
        // exponent. Pressing it again turns it off and removes the bold.
        press("btn_2", "btn_pwr")
        assertEquals(Typeface.BOLD, activity.findViewById<Button>(R.id.btn_3).typeface.style and Typeface.BOLD)
        press("btn_3", "btn_pwr")
        assertEquals(0, activity.findViewById<Button>(R.id.btn_3).typeface.style and Typeface.BOLD)
        assertEquals("2 ^3", expression())

        // btn_more_up switches the numerator keypad to its operators, which include btn_pwr_up.
        // btn_more_up_secondary switches back to digits, so 5^2 becomes the numerator over 9.
        press("btn_plus", "btn_5_up", "btn_more_up", "btn_pwr_up", "btn_more_up_secondary", "btn_2_up", "btn_9_down")
        assertEquals("2 ^3 + 5 ^2/9", expression())
        press("btn_equals")
        // 2^3 + 5^2/9 = 8 + 25/9 = 72/9 + 25/9 = 97/9.
        assertEquals("2 ^3 + 5 ^2/9 = 97/9", expression())
    }

    @Test
    fun theMoreKeyShowsTheOperatorsOfAFractionPart() {
        // The denominator keypad has two faces switched by its more keys, and only one of them,
        // digits or operators, is shown at a time.
        val digit = activity.findViewById<View>(R.id.btn_7_down)
        val operator = activity.findViewById<View>(R.id.btn_plus_down)
        assertTrue(digit.isShown)
        assertFalse(operator.isShown)

        press("btn_more_down")
        assertFalse(digit.isShown)
        assertTrue(operator.isShown)

        press("btn_more_down_secondary")
        assertTrue(digit.isShown)
        assertFalse(operator.isShown)
    }

    @Test
    fun holdingDeleteRepeatsIt() {
        press("btn_1", "btn_2", "btn_3", "btn_4", "btn_5")
        // Thousands are grouped with a space, so 12345 shows as 12 345.
        assertEquals("12 345", expression())
        val delete = activity.findViewById<View>(R.id.btn_delete)
        val time = SystemClock.uptimeMillis()

        // As the checks below show, ACTION_DOWN deletes once at once, a further delete follows
        // after 400 ms, and another 100 ms after that.
        delete.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 234", expression())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals("123", expression())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("12", expression())
        // After ACTION_UP, a further second of idling deletes nothing more, so the repeat stops
        // when the key is released.
        delete.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))

        assertEquals("12", expression())
    }

    @Test
    fun eachKeyLogsItsKeypadsEvent() {
        ShadowLog.clear()
        // One 7 is pressed on each keypad. The main, numerator and denominator keypads each log
        // the key under their own parameter.
        press("btn_7", "btn_7_up", "btn_7_down")

        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(events.toString(), events.containsAll(listOf(
            "event select_content {btn_main_click=btn_7}",
            "event select_content {btn_up_fract_click=btn_7_up}",
            "event select_content {btn_down_fract_click=btn_7_down}")))
    }
}
