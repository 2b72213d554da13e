package com.ba.fractioncalculator

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainFractionCalculatorActivityTest {

    @Test
    fun startShowsTheCalculatorScreen() {
        val activity = Robolectric.buildActivity(MainFractionCalculatorActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_view_keypad).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_view_solution).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ad_view_container).visibility)
        assertEquals("", Screen.text(activity, R.id.container_card_view_expression_main))
        assertEquals(true, activity.findViewById<View>(R.id.btn_equals).isShown)
    }
}
