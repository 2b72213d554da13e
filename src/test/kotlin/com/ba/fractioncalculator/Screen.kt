package com.ba.fractioncalculator

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.robolectric.Shadows.shadowOf

/**
 * What a person does on the calculator screen and what they see there, for the tests and StartApp.
 */
object Screen {

    /** Clicks the views, drawer items or menu items with these id names, in order; with none, lets the screen settle. */
    fun press(activity: Activity, vararg names: String) {
        for (name in names) {
            // Ids are looked up by name, and require makes a misspelt name fail at once.
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            require(id != 0) { "no id named $name" }
            val navigationView = activity.findViewById<NavigationView>(R.id.nav_view)
            val view = activity.findViewById<View>(id)
            when {
                // Drawer items are tried first. A name that is neither a drawer item nor a view is
                // clicked as an options menu item.
                navigationView.menu.findItem(id) != null -> navigationView.menu.performIdentifierAction(id, 0)
                // a container's click goes to the card it holds
                view is ViewGroup && !view.hasOnClickListeners() -> view.getChildAt(0).performClick()
                view != null -> view.performClick()
                else -> shadowOf(activity).clickMenuItem(id)
            }
            // Idling after every click lets posted work finish before the next key.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This also runs with no names, to let the screen settle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(activity: Activity, id: Int): String = textOf(activity.findViewById(id))

    /** The shown text of a view, a fraction as up/down, a power as ^n. */
    fun textOf(view: View): String = when {
        !view.isShown -> ""
        // The solution list is left out of any surrounding text. rows still reads its rows one by
        // one.
        view.id == R.id.recycler_view_solution -> ""
        view.id == R.id.layout_fraction ->
            "${textOf((view as ViewGroup).getChildAt(0))}/${textOf(view.getChildAt(2))}"
        view is TextView -> {
            val text = view.text.toString().trim()
            // A power is marked with ^, except a closing parenthesis in the same layout.
            val isPower = view.id == R.id.text_power_before_parentheses ||
                    ((view.parent as? View)?.id == R.id.layout_parentheses_and_power && text != ")")
            if (isPower && text.isNotEmpty()) "^$text" else text
        }
        view is ViewGroup -> (0 until view.childCount).map { textOf(view.getChildAt(it)) }
            .filter { it.isNotEmpty() }.joinToString(" ")
        else -> ""
    }

    /** The rows of a list, each as its shown text. */
    fun rows(activity: Activity, id: Int): List<String> {
        val list = activity.findViewById<ViewGroup>(id)
        return (0 until list.childCount).map { textOf(list.getChildAt(it)) }
    }
}
