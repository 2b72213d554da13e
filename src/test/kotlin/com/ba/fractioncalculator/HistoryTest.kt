/*
 * Checks the history of calculations. Each equals adds an entry, and the list shows the newest
 * first. Selecting an entry puts its expression back into the main card, clearing empties the list
 * for later starts too, and the history is kept across restarts up to the newest 25 entries. The
 * controller is a var so that a test can destroy the activity and start a new one, which then
 * reads the stored history.
 */
package com.ba.fractioncalculator

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ba.fractioncalculator.service.HistoryService
import com.ba.fractioncalculator.service.vo.ExpressionVO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    private var controller = start()
    /**
     * This is a getter, so after a restart it names the current controller's activity rather than
     * the destroyed one.
     */
    private val activity get() = controller.get()

    private fun start() = Robolectric.buildActivity(MainFractionCalculatorActivity::class.java).setup()

    private fun press(vararg names: String) = Screen.press(activity, *names)

    private fun history() = Screen.rows(activity, R.id.recycler_view_history)

    @Test
    fun aCalculationAppearsInTheHistoryAndSelectingItBringsItBack() {
        press("btn_1_up", "btn_2_down", "btn_plus", "btn_1_up", "btn_3_down", "btn_equals")
        press("btn_3", "btn_mult", "btn_2", "btn_equals")
        ShadowLog.clear()

        press("nav_history")

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_view_history).visibility)
        // Newest first: the multiplication was calculated after the addition.
        assertEquals(listOf("3 × 2 = 6", "1/2 + 1/3 = 5/6"), history())
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event show_history {}" })

        (activity.findViewById<ViewGroup>(R.id.recycler_view_history).getChildAt(1) as ViewGroup)
            .findViewById<View>(R.id.btn_history_select).performClick()
        // With no names, press only idles the main looper, so the work posted by the selection
        // click completes.
        press()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_view_keypad).visibility)
        assertEquals("1/2 + 1/3", Screen.text(activity, R.id.container_card_view_expression_main))
        press("btn_minus", "btn_1_up", "btn_6_down", "btn_equals")
        // The recalled expression can be extended: 1/2 + 1/3 - 1/6 = 3/6 + 2/6 - 1/6 = 4/6 = 2/3.
        assertEquals("1/2 + 1/3 - 1/6 = 2/3", Screen.text(activity, R.id.container_card_view_expression_main))
    }

    @Test
    fun clearingEmptiesTheHistory() {
        press("btn_1", "btn_plus", "btn_1", "btn_equals", "nav_history")
        assertEquals(1, history().size)
        ShadowLog.clear()

        press("btn_history_clear")

        assertEquals(emptyList<String>(), history())
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event clear_history {}" })
        // Restarting shows that the clear also reached the stored history, not only the list on
        // screen.
        controller.pause().stop().destroy()
        controller = start()
        press("nav_history")
        assertEquals(emptyList<String>(), history())
    }

    @Test
    fun theHistorySurvivesARestart() {
        press("btn_1", "btn_plus", "btn_1", "btn_equals")
        controller.pause().stop().destroy()

        controller = start()
        press("btn_2", "btn_plus", "btn_2", "btn_equals", "nav_history")

        assertEquals(listOf("2 + 2 = 4", "1 + 1 = 2"), history())
    }

    @Test
    fun theHistoryKeepsTheNewest25() {
        val context: Context = RuntimeEnvironment.getApplication()
        val historyService = HistoryService()
        // The history is saved after entry 20 and read after entry 30. The assertions expect the
        // 10 later entries to be included with the saved ones, trimmed to the newest 25, which are
        // 30 down to 6.
        for (i in 1..30) {
            val expression = ExpressionVO()
            expression.appendMainDigit(i.toString())
            historyService.addExpressionToHistory(expression)
            if (i == 20) historyService.saveHistory(context)
        }

        val history = historyService.getUpToDateHistory(context)

        assertEquals(25, history.size)
        assertEquals((30 downTo 6).map { it.toString() }, history.map { it.asFormattedString() })
    }
}
