/*
 * Shows tinted short toasts and reads color ints from the current theme. The three public toast
 * methods differ only in the color resource they pass to showToast. showToast keeps the one
 * visible toast in currentToast, so each new message cancels the previous one instead of queuing
 * behind it. Each theme getter resolves one attribute with reference resolution on and returns the
 * raw data field as a color.
 */
package com.ba.fractioncalculator.utils

import android.content.Context
import android.content.res.Resources.Theme
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.ba.fractioncalculator.R

object UiUtils {
    /**
     * Shared by all three toast methods and replaced on every call.
     */
    private var currentToast: Toast? = null

    private fun showToast(context: Context, message: Int, color: Int) {
        currentToast?.cancel()

        currentToast = Toast.makeText(
                context,
                context.resources.getString(message),
                Toast.LENGTH_SHORT
        )
        // For apps targeting Android 11 or later, text toasts from makeText give no view there, so
        // the safe calls skip both the tint and the text color and a plain toast is shown.
        val view: View? = currentToast?.view

        // Tints the toast background
        val drawable: Drawable? = view?.background
        drawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        // Sets text color to black
        val text: TextView? = view?.findViewById(android.R.id.message)
        text?.setTextColor(context.resources.getColor(R.color.blackTextColor))

        // Shows the toast
        currentToast?.show()
    }

    fun displayShortErrorMessage(context: Context, message: Int) {
        showToast(context, message, context.resources.getColor(R.color.red100))
    }

    fun showSuccess(context: Context, message: Int) {
        showToast(context, message, context.resources.getColor(R.color.green100))
    }

    fun showWarning(context: Context, message: Int) {
        showToast(context, message, context.resources.getColor(R.color.orange100))
    }

    fun getExpressionTextColor(context: Context): Int {
        val typedValue = TypedValue()
        val theme: Theme = context.theme
        theme.resolveAttribute(R.attr.expressionTextColor, typedValue, true)
        // With resolveRefs true, a reference to a color resource is followed to its value, so data
        // holds the packed ARGB int; the getters below repeat this with other attributes.
        return typedValue.data
    }

    fun getHintTextColor(context: Context): Int {
        val typedValue = TypedValue()
        val theme: Theme = context.theme
        theme.resolveAttribute(R.attr.expHintTextColor, typedValue, true)
        return typedValue.data
    }

    fun getPrimaryColor(context: Context): Int {
        val typedValue = TypedValue()
        val theme: Theme = context.theme
        theme.resolveAttribute(androidx.transition.R.attr.colorPrimary, typedValue, true)
        return typedValue.data
    }

    fun getPrimaryColorForLightExpressionColorForDark(context: Context): Int {
        val typedValue = TypedValue()
        val theme: Theme = context.theme
        theme.resolveAttribute(R.attr.primaryColorForLight_ExpressionColorForDark,
            typedValue,
            true)
        return typedValue.data
    }

    fun getPrimaryColorDark(context: Context): Int {
        val typedValue = TypedValue()
        val theme: Theme = context.theme
        theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, typedValue, true)
        return typedValue.data
    }
}
