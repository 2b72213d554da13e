/*
 * Checks the step-by-step solution. btn_solution calculates and shows the steps in place of the
 * keypad, and the expression then shows its calculation order. The feedback buttons store a
 * document and log an analytics event. Stored documents are read from ShadowLog lines under the
 * FirebaseFirestore tag, so each feedback test clears the log first and expects exactly one line.
 */
package com.ba.fractioncalculator

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SolutionTest {

    private val activity = Robolectric.buildActivity(MainFractionCalculatorActivity::class.java).setup().get()

    private fun press(vararg names: String) = Screen.press(activity, *names)

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    private fun storedDocuments() = ShadowLog.getLogsForTag("FirebaseFirestore").map { it.msg }

    @Test
    fun theSolutionKeyCalculatesAndShowsTheStepsInPlaceOfTheKeypad() {
        ShadowLog.clear()
        // No equals is pressed here, because btn_solution calculates by itself.
        press("btn_1_up", "btn_2_down", "btn_plus", "btn_1_up", "btn_3_down", "btn_solution")

        assertEquals(View.GONE, visibility(R.id.card_view_keypad))
        assertEquals(View.VISIBLE, visibility(R.id.card_view_solution))
        // One step: 1/2 + 1/3 is brought to the common denominator 6, giving (3 × 1 + 2 × 1)/6 =
        // 5/6. Screen writes the step's fraction as its up/down text.
        assertEquals(listOf("1: 1/2 + 1/3 = 3 × 1 + 2 × 1/6 = 5/6"), Screen.rows(activity, R.id.recycler_view_solution))
        assertEquals("1/2 + 1/3 = 5/6", Screen.text(activity, R.id.container_card_view_expression_main))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event show_solution {}" })
        assertEquals(View.VISIBLE, visibility(R.id.layout_solution_feedback_group))

        // btn_action_solution switches between the keypad and the solution, and pressing it twice
        // brings the solution back.
        press("btn_action_solution")
        assertEquals(View.VISIBLE, visibility(R.id.card_view_keypad))
        press("btn_action_solution")
        assertEquals(View.VISIBLE, visibility(R.id.card_view_solution))
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(View.VISIBLE, visibility(R.id.card_view_keypad))
        assertEquals(View.GONE, visibility(R.id.card_view_solution))
    }

    @Test
    fun theCalculationOrderShowsWhileTheSolutionIsOpen() {
        press("btn_2", "btn_plus", "btn_3", "btn_mult", "btn_4", "btn_equals")
        assertEquals("2 + 3 × 4 = 14", Screen.text(activity, R.id.container_card_view_expression_main))

        press("btn_solution")

        // While the solution is open, order numbers join the expression's text: 1 for the
        // multiplication, calculated first, and 2 for the addition.
        assertEquals("2 2 + 1 3 × 4 = 14", Screen.text(activity, R.id.container_card_view_expression_main))
    }

    @Test
    fun positiveFeedbackIsStoredWithTheExpression() {
        press("btn_1_up", "btn_2_down", "btn_plus", "btn_1_up", "btn_3_down", "btn_equals", "btn_solution")
        ShadowLog.clear()

        press("btn_feedback_positive")

        val document = storedDocuments().single()
        // The document goes into solution_feedback_positive, and the logged path continues after
        // the slash.
        assertTrue(document, document.startsWith("added solution_feedback_positive/"))
        // The expression is stored with the doubled spaces shown here.
        assertTrue(document, document.contains("expression= 1/2  +  1/3  =  5/6 , positive=true"))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event solution_feedback_positive {}" })
        assertEquals(View.GONE, visibility(R.id.layout_solution_feedback_group))
    }

    @Test
    fun negativeFeedbackAsksWhatWasWrongAndStoresTheAnswer() {
        // btn_solution calculates here as well, so the feedback keys appear without equals.
        press("btn_7", "btn_div", "btn_2", "btn_solution", "btn_feedback_negative")
        assertEquals(View.VISIBLE, visibility(R.id.layout_solution_feedback_details))
        // The assertions below expect spinner option 1 to be stored as not_clear, which also ends
        // the collection name.
        activity.findViewById<Spinner>(R.id.spinner_feedback_option).setSelection(1)
        activity.findViewById<EditText>(R.id.edit_feedback_text).setText("too short")
        ShadowLog.clear()

        press("btn_feedback_send")

        val document = storedDocuments().single()
        assertTrue(document, document.startsWith("added solution_feedback_negative.not_clear/"))
        // Every listed field must appear in the document. 7 ÷ 2 is stored as the improper 7/2.
        for (field in listOf("app_version=2.29", "expression=7 ÷ 2 =  7/2 ", "positive=false",
                "user_option=not_clear", "user_text=too short")) {
            assertTrue("$field in $document", document.contains(field))
        }
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event solution_feedback_negative {}" })
        assertEquals(View.GONE, visibility(R.id.layout_solution_feedback_details))
    }
}
