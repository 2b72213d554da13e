/*
 * Drives the calculator's compare mode through its keys under Robolectric. It covers switching in
 * and out of the mode, typing into whichever card was tapped last, and the sign shown between the
 * two expressions. Each test gets its own activity. The compare helper clears and refills both
 * cards before pressing equals, so no comparison reuses what an earlier one typed.
 */
package com.ba.fractioncalculator

import android.view.View
import com.google.android.material.card.MaterialCardView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompareTest {

    /**
     * JUnit builds a new instance for each test, so each test starts on a fresh activity.
     */
    private val activity = Robolectric.buildActivity(MainFractionCalculatorActivity::class.java).setup().get()

    private fun press(vararg names: String) = Screen.press(activity, *names)

    /**
     * Tapping a card's container makes that card the target of the keys, because Screen.press
     * forwards the click to the card inside it. The card is then cleared and typed into. The
     * result is the text of compare_result, which is "?" when no sign could be found.
     */
    private fun compare(first: Array<String>, second: Array<String>): String {
        press("container_card_view_expression_main", "btn_clear", *first)
        press("container_card_view_expression_secondary", "btn_clear", *second)
        press("btn_equals")
        return Screen.text(activity, R.id.compare_result)
    }

    private fun secondCard() =
        activity.findViewById<View>(R.id.container_card_view_expression_secondary)
            .findViewById<MaterialCardView>(R.id.card_view_expression)

    private fun mainCard() = activity.findViewById<MaterialCardView>(R.id.card_view_expression)

    @Test
    fun switchingModesShowsAndHidesTheSecondExpression() {
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        assertFalse(secondCard().isShown)
        assertFalse(menu.findItem(R.id.nav_calculator).isVisible)
        // Clears earlier log lines so that the analytics check below sees only the event of this
        // switch.
        ShadowLog.clear()

        press("nav_compare")

        assertTrue(secondCard().isShown)
        // Before any comparison, both the result and the equals key show a question mark.
        assertEquals("?", Screen.text(activity, R.id.compare_result))
        assertEquals("?", Screen.text(activity, R.id.btn_equals))
        assertFalse(menu.findItem(R.id.nav_compare).isVisible)
        assertTrue(menu.findItem(R.id.nav_calculator).isVisible)
        // The analytics library logs each event under its tag as "event name {params}", which is
        // what the test searches for.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event switch_to_compare_mode {}" })

        press("nav_calculator")

        assertFalse(secondCard().isShown)
        assertFalse(activity.findViewById<View>(R.id.compare_result).isShown)
        assertEquals("=", Screen.text(activity, R.id.btn_equals))
        assertTrue(menu.findItem(R.id.nav_compare).isVisible)
        assertTrue(activity.findViewById<View>(R.id.btn_action_solution).isShown)
    }

    @Test
    fun theKeysTypeIntoTheTappedCard() {
        press("nav_compare", "btn_3_up", "btn_4_down")
        // The card receiving the keys has a stroke width of 4 and the other card 0. Compare mode
        // starts on the main card.
        assertEquals(4, mainCard().strokeWidth)
        assertEquals(0, secondCard().strokeWidth)

        press("container_card_view_expression_secondary", "btn_2_up", "btn_3_down")

        assertEquals(0, mainCard().strokeWidth)
        assertEquals(4, secondCard().strokeWidth)
        assertEquals("3/4", Screen.text(activity, R.id.container_card_view_expression_main))
        assertEquals("2/3", Screen.text(activity, R.id.container_card_view_expression_secondary))
    }

    @Test
    fun theSignBetweenTheExpressionsComesFromTheirExactValues() {
        press("nav_compare")

        assertEquals("=", compare(arrayOf("btn_1_up", "btn_2_down"), arrayOf("btn_2_up", "btn_4_down")))
        assertEquals(">", compare(arrayOf("btn_3_up", "btn_4_down"), arrayOf("btn_2_up", "btn_3_down")))
        // btn_sign before 5 makes it -5, and -5 is less than 1/9.
        assertEquals("<", compare(arrayOf("btn_sign", "btn_5"), arrayOf("btn_1_up", "btn_9_down")))
        // 1 + 1/3 is 4/3, about 1.333, while 1.3 is 13/10. Comparing these exact values gives >.
        assertEquals(">", compare(arrayOf("btn_1", "btn_plus", "btn_1_up", "btn_3_down"), arrayOf("btn_1", "btn_decimal", "btn_3")))
    }

    @Test
    fun anExpressionThatCantBeCalculatedLeavesTheQuestionMark() {
        press("nav_compare")

        // 1 ÷ 0 can't be calculated, so the sign stays "?" and a toast gives the division-by-zero
        // message.
        assertEquals("?", compare(arrayOf("btn_1", "btn_div", "btn_0"), arrayOf("btn_2")))

        assertEquals(activity.getString(R.string.msg_division_by_zero), ShadowToast.getTextOfLatestToast())
    }
}
