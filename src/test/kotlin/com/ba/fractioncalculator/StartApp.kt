/*
 * Drives the main calculator activity under Robolectric on a 400×780 dp screen with native
 * graphics, so that real drawing works. After setup it handles each id name from the clicks
 * property in turn, passing it to Screen.press and printing any activity that press started. It
 * then prints each shown section, with row-by-row output for solution and history, the share
 * item's visibility and the latest toast. Last, it draws the decor view into a PNG file.
 */
package com.ba.fractioncalculator

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app under Robolectric (README): clicks the views, drawer items or menu items named in
 * -Dclicks (id names, comma-separated), prints what the screen shows and writes a PNG of it to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainFractionCalculatorActivity::class.java).setup().get()
        // An absent property gives "", which splits to a single empty name that the filter drops,
        // so no presses happen; " a , b" gives the names a and b.
        for (name in System.getProperty("clicks", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            Screen.press(activity, name)
            // Robolectric hands over the next started intent, so each press reports at most one; a
            // second intent from the same press shows up after the following press.
            shadowOf(activity).nextStartedActivity?.let {
                // A chooser intent carries the real one in EXTRA_INTENT; when there is none, the
                // started intent itself is printed.
                val sent = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it
                println("started: ${sent.action ?: sent.component?.className} ${sent.getStringExtra(Intent.EXTRA_TEXT) ?: ""}")
            }
        }
        // A linked map keeps this insertion order, so the sections always print top to bottom in
        // the same sequence.
        val sections = linkedMapOf(
            "expression" to R.id.container_card_view_expression_main,
            "compare" to R.id.compare_result,
            "second expression" to R.id.container_card_view_expression_secondary,
            "decimal result" to R.id.text_decimal_result,
            "keypad" to R.id.card_view_keypad,
            "solution" to R.id.card_view_solution,
            "history" to R.id.card_view_history)
        for ((title, id) in sections) {
            // isShown is false when the view or any of its ancestors is not visible, so hidden
            // cards print nothing.
            if (activity.findViewById<View>(id).isShown) {
                // The when has no else branch, so the other sections print only their text line.
                when (id) {
                    R.id.card_view_solution -> Screen.rows(activity, R.id.recycler_view_solution)
                        .forEach { println("solution step $it") }
                    R.id.card_view_history -> Screen.rows(activity, R.id.recycler_view_history)
                        .forEach { println("history row: $it") }
                }
                println("$title: ${Screen.text(activity, id)}")
            }
        }
        // The menu item's view can be absent while the menu is not inflated; a null counts as
        // hidden.
        val shareResult = activity.findViewById<View>(R.id.menu_item_share_result)
        println("menu share result: ${if (shareResult?.isShown == true) "shown" else "hidden"}")
        // Only the most recent toast is printed, and nothing is printed when no toast appeared.
        ShadowToast.getTextOfLatestToast()?.let { println("message: $it") }

        val root = activity.window.decorView
        // The width and height come from the layout pass run by setup().
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot", "screen.png"))
        // PNG is lossless, so the quality argument of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
