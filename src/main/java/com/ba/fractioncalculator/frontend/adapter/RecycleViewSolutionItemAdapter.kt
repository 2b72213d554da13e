/*
 * Renders one solution expression as a horizontal row of units, one item view per unit, and nests
 * two more adapters of this same class inside each fraction unit for its upper and lower
 * expressions. Binding a unit runs in a fixed order: negation sign, formatted main number,
 * fraction part, operator or equals sign, percent sign, then parentheses and powers. The
 * insideFraction flag picks between two parenthesis and power renderings. The activity is handed
 * down to every nested adapter and serves as the context for views built during binding.
 */
package com.ba.fractioncalculator.frontend.adapter

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ba.fractioncalculator.MainFractionCalculatorActivity
import com.ba.fractioncalculator.R
import com.ba.fractioncalculator.service.vo.ExpressionVO
import com.ba.fractioncalculator.service.vo.Operation
import com.ba.fractioncalculator.service.vo.UnitVO
import com.ba.fractioncalculator.settings.SettingsUtils
import com.ba.fractioncalculator.utils.StringUtils
import com.ba.fractioncalculator.utils.UiUtils

/**
 * Items map one to one onto expression.units in list order, so item count and positions follow
 * that list directly.
 */
class RecycleViewSolutionItemAdapter(var expression: ExpressionVO, private val mainFractionCalculatorActivity: MainFractionCalculatorActivity, var insideFraction: Boolean) : RecyclerView.Adapter<RecycleViewSolutionItemAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: RecycleViewSolutionItemAdapter.ViewHolder, position: Int) {
        val unit = getUnitForPosition(position)
        displayUnitNegationSymbol(unit, holder)
        // The number is grouped with a space and a "." decimal point, and every "." is then
        // replaced by the separator from settings; with a comma separator a value grouped as 1
        // 234.5 shows as 1 234,5.
        holder.textViewMainPart.text = (StringUtils.groupThousandsInNumber(unit.mainNumber, " ", ".")).replace(".", SettingsUtils.getDecimalSeparator(holder.context))
        if (unit.isFraction()) {
            holder.layoutFraction.visibility = View.VISIBLE
            // Each nested adapter gets insideFraction = true, so fractions inside fractions
            // recurse to whatever depth the expression holds.
            val adapterUp = RecycleViewSolutionItemAdapter(unit.getOrCreateUpExpressionVO(), mainFractionCalculatorActivity, true)
            holder.recyclerViewFractionUp.adapter = adapterUp
            val adapterDown = RecycleViewSolutionItemAdapter(unit.getOrCreateDownExpressionVO(), mainFractionCalculatorActivity, true)
            holder.recyclerViewFractionDown.adapter = adapterDown
        } else {
            // Holders are recycled, so the fraction block must be hidden explicitly or a previous
            // fraction unit's block would stay visible.
            holder.layoutFraction.visibility = View.GONE
        }
        displayOperatorSymbol(position, holder, unit)
        displayPercentageSymbol(unit, holder)
        // Inside a fraction, the opened and closed parenthesis counts and per-parenthesis powers
        // are drawn; at the top level only a single pair around a powered fraction and its leading
        // power are drawn.
        if (insideFraction) {
            displayOpenParentheses(unit, holder)
            displayPowerAndClosedParentheses(unit, holder)
            displayInnerCloseParentheses(unit, holder)
        } else {
            displayParentheses(unit, holder)
            displayPowerSymbol(unit, holder)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val detailItemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.unit_in_solution_expression, parent, false)
        return ViewHolder(mainFractionCalculatorActivity, detailItemView)
    }

    override fun getItemCount(): Int {
        return expression.units.size
    }

    /**
     * Builds a new TextView styled with the given style, gives it the original's layout params,
     * adds it to the layout and returns it. From API 21 the style is applied through the
     * defStyleRes constructor and the font is set on top; older versions apply the style through a
     * themed context wrapper instead.
     */
    private fun cloneTextView(context: Context, layout: LinearLayout, textViewOrig: TextView, style: Int, font: Int): TextView {
        val textViewCopy: TextView
        textViewCopy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val textView = TextView(context, null, 0, style)
            // ResourcesCompat.getFont throws NotFoundException when the font resource cannot be
            // loaded.
            try {
                textView.typeface = ResourcesCompat.getFont(context, font)
            } catch (e: Resources.NotFoundException) {
                // font not available: keep the style's typeface
            }
            textView
        } else {
            TextView(ContextThemeWrapper(context, style))
        }
        textViewCopy.layoutParams = textViewOrig.layoutParams
        textViewCopy.visibility = View.VISIBLE
        layout.addView(textViewCopy)
        return textViewCopy
    }

    /**
     * Pairs with the extra "(" added in displayOpenParentheses, so a fraction carrying a power
     * before parentheses is wrapped before the power is shown.
     */
    private fun displayInnerCloseParentheses(unit: UnitVO, holder: ViewHolder) {
        if (unit.hasPowerBeforeParentheses() && unit.isFraction()) {
            holder.textViewCloseInnerParenthesis.visibility = View.VISIBLE
            holder.textViewCloseInnerParenthesis.text = ")"
        } else {
            holder.textViewCloseInnerParenthesis.visibility = View.GONE
        }
    }

    /**
     * Emits one "(" per opened parenthesis plus one more for a powered fraction; for example
     * openedParenthesis = 2 on such a fraction gives "(((".
     */
    private fun displayOpenParentheses(unit: UnitVO, holder: ViewHolder) {
        val strBuilder = StringBuilder("")
        for (i in 0 until unit.openedParenthesis) {
            strBuilder.append("(")
        }
        if (unit.hasPowerBeforeParentheses() && unit.isFraction()) {
            strBuilder.append("(")
        }
        // With no parenthesis to show the view is removed from layout rather than left holding
        // empty text.
        if (StringUtils.isNotEmpty(strBuilder.toString())) {
            holder.textViewOpenParenthesis.visibility = View.VISIBLE
            holder.textViewOpenParenthesis.text = strBuilder.toString()
        } else {
            holder.textViewOpenParenthesis.visibility = View.GONE
        }
    }

    /**
     * Every unit except the last gets a symbol; a non-last unit with Operation.NONE is shown as a
     * padded "=" in its own color, so units [3 +, 4 NONE, 7] read "3 + 4 = 7".
     */
    private fun displayOperatorSymbol(position: Int, holder: ViewHolder, unit: UnitVO) {
        if (!isLastUnit(position)) {
            holder.textViewOperator.visibility = View.VISIBLE
            if (unit.operation != Operation.NONE) {
                holder.textViewOperator.text = " " + unit.operation.displayedSymbol + " "
                holder.setNotEqualTextColor()
            } else {
                holder.textViewOperator.text = "   =   "
                holder.setEqualTextColor()
            }
        } else {
            holder.textViewOperator.visibility = View.GONE
        }
    }

    /**
     * Top-level variant: openedParenthesis is not read here, only one pair around a fraction that
     * has a power before parentheses.
     */
    private fun displayParentheses(unit: UnitVO, holder: ViewHolder) {
        if (unit.hasPowerBeforeParentheses() && unit.isFraction()) {
            holder.textViewOpenParenthesis.visibility = View.VISIBLE
            holder.textViewOpenParenthesis.text = "("
            holder.textViewCloseInnerParenthesis.visibility = View.VISIBLE
            holder.textViewCloseInnerParenthesis.text = ")"
        } else {
            holder.textViewOpenParenthesis.visibility = View.GONE
            holder.textViewCloseInnerParenthesis.visibility = View.GONE
        }
    }

    private fun displayPercentageSymbol(unit: UnitVO, holder: ViewHolder) {
        if (unit.isPercentage) {
            holder.textViewPercentage.visibility = View.VISIBLE
            holder.textViewPercentage.text = "%"
        } else {
            holder.textViewPercentage.visibility = View.GONE
        }
    }

    /**
     * Views added by cloneTextView on an earlier bind are cleared first; without this a recycled
     * holder would pile up extra ")" and power views.
     */
    private fun displayPowerAndClosedParentheses(unit: UnitVO, holder: ViewHolder) {
        holder.layoutPowerAndCloseParentheses.removeAllViewsInLayout()
        holder.layoutPowerAndCloseParentheses.visibility = View.GONE
        // Power index 0 belongs before the parentheses; index i from 1 belongs to the i-th closing
        // parenthesis.
        if (unit.hasPowerAt(0)) {
            holder.textViewPowerBeforeParentheses.visibility = View.VISIBLE
            holder.textViewPowerBeforeParentheses.text = unit.getPowerAt(0)
        } else {
            holder.textViewPowerBeforeParentheses.visibility = View.GONE
        }
        // When closedParenthesis is 0 the range 1..0 is empty and the container stays GONE; for
        // closedParenthesis = 2 with a power at 2 the container gets ")", ")" and then that power.
        for (i in 1..unit.closedParenthesis) {
            holder.layoutPowerAndCloseParentheses.visibility = View.VISIBLE
            val textViewCloseParenthesis = cloneTextView(mainFractionCalculatorActivity, holder.layoutPowerAndCloseParentheses,
                    holder.textViewCloseParenthesis, R.style.TextViewSolutionExpressionDefaultPart, R.font.lato)
            textViewCloseParenthesis.text = ")"

            if (unit.hasPowerAt(i)) {
                val textViewPower = cloneTextView(mainFractionCalculatorActivity, holder.layoutPowerAndCloseParentheses,
                        holder.textViewPower, R.style.TextViewExpressionPowerInSolution, R.font.lato)
                textViewPower.text = unit.getPowerAt(i)
            }
        }
    }

    /**
     * The top level tests hasPowerBeforeParentheses, while the nested path tests hasPowerAt(0);
     * both show the text of getPowerAt(0).
     */
    private fun displayPowerSymbol(unit: UnitVO, holder: ViewHolder) {
        if (unit.hasPowerBeforeParentheses()) {
            holder.textViewPowerBeforeParentheses.visibility = View.VISIBLE
            holder.textViewPowerBeforeParentheses.text = unit.getPowerAt(0)
        } else {
            holder.textViewPowerBeforeParentheses.visibility = View.GONE
        }
    }

    private fun displayUnitNegationSymbol(unit: UnitVO, holder: ViewHolder) {
        if (unit.isNegative) {
            holder.textViewNegation.visibility = View.VISIBLE
            holder.textViewNegation.text = "-"
        } else {
            holder.textViewNegation.visibility = View.GONE
        }
    }

    /**
     * position comes from RecyclerView and stays within 0 until units.size, which getItemCount
     * reports.
     */
    private fun getUnitForPosition(position: Int): UnitVO {
        return expression.units[position]
    }

    private fun isLastUnit(position: Int): Boolean {
        // itemCount is units.size, so only the final unit counts as last.
        return position == itemCount - 1
    }

    /**
     * Caches the views of one unit item; context is the activity passed in from onCreateViewHolder
     * and is used for layout managers and colors.
     */
    class ViewHolder(val context: Context, v: View) : RecyclerView.ViewHolder(v) {
        var textViewNegation: TextView = v.findViewById(R.id.text_negation)
        var textViewMainPart: TextView = v.findViewById(R.id.text_main_part)
        var textViewOperator: TextView = v.findViewById(R.id.text_operator)
        var textViewPercentage: TextView = v.findViewById(R.id.text_percentage)
        var textViewPower: TextView = v.findViewById(R.id.text_power)
        var textViewPowerBeforeParentheses: TextView = v.findViewById(R.id.text_power_before_parentheses)
        private var fractionLineSeparator: LinearLayout = v.findViewById(R.id.line_separator)
        var textViewOpenParenthesis: TextView = v.findViewById(R.id.text_open_parenthesis)
        var textViewCloseParenthesis: TextView = v.findViewById(R.id.text_close_parenthesis)
        var textViewCloseInnerParenthesis: TextView = v.findViewById(R.id.text_close_inner_parenthesis)
        var layoutFraction: LinearLayout = v.findViewById(R.id.layout_fraction)
        var layoutPowerAndCloseParentheses: LinearLayout = v.findViewById(R.id.layout_parentheses_and_power)

        val recyclerViewFractionUp: RecyclerView = v.findViewById(R.id.recycler_view_fraction_up)
        val recyclerViewFractionDown: RecyclerView = v.findViewById(R.id.recycler_view_fraction_down)

        /**
         * Layout managers are attached once per holder, so each bind only swaps the nested
         * adapters and both fraction rows lay out left to right.
         */
        init {
            recyclerViewFractionUp.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            recyclerViewFractionDown.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }

        /**
         * Colors the operator view for the "=" case; setNotEqualTextColor restores the hint color,
         * and one of the two runs on every bind that shows an operator, so a recycled view never
         * keeps the wrong color.
         */
        fun setEqualTextColor() {
            textViewOperator.setTextColor(UiUtils.getPrimaryColorForLightExpressionColorForDark(context))
        }

        fun setNotEqualTextColor() {
            textViewOperator.setTextColor(UiUtils.getHintTextColor(context))
        }

    }
}
