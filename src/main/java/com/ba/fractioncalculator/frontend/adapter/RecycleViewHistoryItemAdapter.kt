/*
 * Binds each unit of an expression to a row that shows a minus sign, a grouped number using the
 * decimal separator from settings, optional numerator and denominator, operator, percent sign,
 * parentheses and powers. Adapter positions cover the units left of the equals sign first and then
 * the remaining units. For a fraction unit, new instances of this adapter are placed on two nested
 * horizontal lists, so fractions inside fractions render recursively. The close parentheses and
 * their powers are added at bind time as cloned text views in a layout that is emptied on every
 * bind.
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

/**
 * Each instance renders one ExpressionVO; nested instances are created in onBindViewHolder for the
 * two parts of a fraction unit.
 */
class RecycleViewHistoryItemAdapter : RecyclerView.Adapter<RecycleViewHistoryItemAdapter.ViewHolder> {

    /**
     * Read again on every getItemCount and bind, so changes to its two unit lists show up once the
     * adapter is notified.
     */
    var expression: ExpressionVO
    /**
     * Passed as the Context for every ViewHolder and every cloned text view, and handed on to
     * nested adapters.
     */
    private val mainFractionCalculatorActivity : MainFractionCalculatorActivity


    constructor( expression: ExpressionVO, mainFractionCalculatorActivity : MainFractionCalculatorActivity){
        this.expression = expression
        this.mainFractionCalculatorActivity = mainFractionCalculatorActivity
    }

    /**
     * Caches the views of one inflated unit layout; context is used only to build the two nested
     * layout managers.
     */
    class ViewHolder(val context: Context, v: View) : RecyclerView.ViewHolder(v) {

        var textViewNegation: TextView
        var textViewMainPart: TextView
        var textViewOperator: TextView
        var textViewPercentage: TextView
        var textViewOpenParenthesis: TextView
        var textViewCloseParenthesis: TextView
        var textViewCloseInnerParenthesis: TextView
        var textViewPower: TextView
        var textViewPowerBeforeParentheses: TextView
        private var fractionLineSeparator: LinearLayout
        var layoutFraction: LinearLayout
        var layoutPowerAndCloseParentheses: LinearLayout
        val recyclerViewFractionUp : RecyclerView
        val recyclerViewFractionDown : RecyclerView

        /**
         * uuid and selected are copied from the bound unit; nothing in this file reads them back.
         */
        var uuid: String = ""
        var selected: Boolean = false

        init {

            textViewNegation = v.findViewById(R.id.text_negation)
            textViewMainPart = v.findViewById(R.id.text_main_part)
            textViewOperator = v.findViewById(R.id.text_operator)
            textViewPercentage = v.findViewById(R.id.text_percentage)
            textViewOpenParenthesis = v.findViewById(R.id.text_open_parenthesis)
            textViewCloseParenthesis = v.findViewById(R.id.text_close_parenthesis)
            textViewCloseInnerParenthesis = v.findViewById(R.id.text_close_inner_parenthesis)
            textViewPower = v.findViewById(R.id.text_power)
            textViewPowerBeforeParentheses = v.findViewById(R.id.text_power_before_parentheses)
            fractionLineSeparator = v.findViewById(R.id.line_separator)
            layoutFraction = v.findViewById(R.id.layout_fraction)
            layoutPowerAndCloseParentheses = v.findViewById(R.id.layout_parentheses_and_power)

            recyclerViewFractionUp = v.findViewById(R.id.recycler_view_fraction_up)
            // Horizontal so the units of the numerator lie side by side in one row.
            recyclerViewFractionUp.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

            recyclerViewFractionDown = v.findViewById(R.id.recycler_view_fraction_down)
            recyclerViewFractionDown.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }
    }

    override fun getItemCount(): Int {
        // Both lists share one position range; for example 2 units left of "=" and 3 after give 5
        // positions.
        return (expression.units.size + expression.leftToEqualUnits.size)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val unit: UnitVO = getUnitForPosition(position)

        holder.uuid = unit.uuid
        holder.selected = unit.selected

        //display negation symbol
        displayUnitNegativeSymbol(unit, holder)

        //display number
        holder.textViewMainPart.text = StringUtils.groupThousandsInNumber(unit.mainNumber,
            " ",
            ".").replace("." , SettingsUtils.getDecimalSeparator(holder.context), false)


        //Get into fraction if needed
        if (unit.isFraction()) {
            // New adapters are created on every bind of a fraction unit, from the up and down
            // expressions the unit returns.
            holder.layoutFraction.visibility = View.VISIBLE

            //display up fractions
            holder.recyclerViewFractionUp.adapter = RecycleViewHistoryItemAdapter(unit.getOrCreateUpExpressionVO(), mainFractionCalculatorActivity)

            //display down fractions
            holder.recyclerViewFractionDown.adapter = RecycleViewHistoryItemAdapter(unit.getOrCreateDownExpressionVO(), mainFractionCalculatorActivity)

        } else {
            // Hidden explicitly because a recycled holder may still show the fraction of a unit
            // bound earlier.
            holder.layoutFraction.visibility = View.GONE
        }
        // These calls set both visibility and text on their views, so no state from a previously
        // bound unit survives.
        displayOperatorSymbol(position, holder, unit)
        displayPercentageSymbol(unit, holder)
        displayOpenParentheses(unit, holder)
        displayPowerAndClosedParentheses(unit, holder)
        displayInnerCloseParentheses(unit, holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.unit_in_solution_expression, parent, false)
        return ViewHolder(mainFractionCalculatorActivity, v)
    }

    /**
     * Builds a styled TextView and adds it to layout. On Lollipop and above the style is passed as
     * defStyleRes and the font is loaded, and a missing font resource leaves the default typeface.
     * Below that, the style is applied through a theme wrapper and no font is set.
     */
    private fun cloneTextView(context: Context, layout : LinearLayout, textViewOrig : TextView, style: Int, font: Int): TextView {
        val textViewCopy : TextView
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textViewCopy = TextView(context, null, 0, style)
            try{
                textViewCopy.typeface = ResourcesCompat.getFont(context, font)
            }
            catch(nfe : Resources.NotFoundException){}
        }
        else{
            textViewCopy =  TextView(ContextThemeWrapper(context, style))
        }
        // The original's LayoutParams object itself is assigned, so the copy gets the same size
        // and margins.
        textViewCopy.layoutParams = textViewOrig.layoutParams
        textViewCopy.visibility = View.VISIBLE
        layout.addView(textViewCopy)

        return textViewCopy
    }

    private fun getUnitForPosition(position: Int): UnitVO {
        val unit: UnitVO
        // Positions below leftToEqualUnits.size map to that list and the rest are shifted; with 2
        // units on the left, position 1 gives leftToEqualUnits[1] and position 3 gives units[1].
        if(expression.leftToEqualUnits.isNotEmpty() && expression.leftToEqualUnits.size > position)
            unit = expression.leftToEqualUnits[position]
        else
            unit = expression.units[position - expression.leftToEqualUnits.size]
        return unit
    }

    /**
     * Displays the sign "=" or the current selected operation sign.
     */
    private fun displayOperatorSymbol(position: Int, holder: ViewHolder, unit: UnitVO) {
        // The last unit left of the equals sign shows " = " in place of its own operation; with 2
        // such units that is position 1.
        if (expression.leftToEqualUnits.isNotEmpty() && position == (expression.leftToEqualUnits.size -1)) {
            holder.textViewOperator.visibility = View.VISIBLE
            holder.textViewOperator.text = " = "
        }
        else {
            // Operation.NONE hides the operator view, so no extra spacing is shown.
            if (unit.operation === Operation.NONE) {
                holder.textViewOperator.visibility = View.GONE
            }
            else {
                holder.textViewOperator.visibility = View.VISIBLE
                holder.textViewOperator.text = " " + unit.operation.displayedSymbol + " "
            }
        }
    }

    /**
     * Displays the percentage symbol under certain conditions.
     */
    private fun displayPercentageSymbol(unit: UnitVO, holder: ViewHolder) {
        if (unit.isPercentage) {
            holder.textViewPercentage.visibility = View.VISIBLE
            holder.textViewPercentage.text = "%"
        } else {
            holder.textViewPercentage.visibility = View.GONE
        }
    }

    /**
     * Displays open parentheses if they exists.
     */
    private fun displayOpenParentheses(unit: UnitVO, holder: ViewHolder) {
        // Collects one "(" for each parenthesis the unit opens; an empty result hides the view.
        val openParentheses = StringBuilder("")

        for (i in 0 until unit.openedParenthesis) { //NOSONAR
            openParentheses.append("(")
        }

        // An extra "(" is added for a fraction whose power comes before its parentheses;
        // displayInnerCloseParentheses shows the matching ")".
        if (unit.hasPowerBeforeParentheses() && unit.isFraction()) {
            openParentheses.append("(")
        }

        if (StringUtils.isNotEmpty(openParentheses.toString())) {
            holder.textViewOpenParenthesis.visibility = View.VISIBLE
            holder.textViewOpenParenthesis.text = openParentheses.toString()
        } else {
            holder.textViewOpenParenthesis.visibility = View.GONE
        }
    }


    /**
     * Displays close parentheses and power if they exists.
     */
    private fun displayPowerAndClosedParentheses(unit: UnitVO, holder: ViewHolder) {
        // Holders are recycled, so the previously cloned views are removed first; otherwise
        // parentheses and powers would pile up across binds.
        holder.layoutPowerAndCloseParentheses.removeAllViewsInLayout()
        holder.layoutPowerAndCloseParentheses.visibility = View.GONE

        //display power before close parentheses
        if (unit.hasPowerAt(0)) {
            holder.textViewPowerBeforeParentheses.visibility = View.VISIBLE
            holder.textViewPowerBeforeParentheses.text = unit.getPowerAt(0)
        } else {
            holder.textViewPowerBeforeParentheses.visibility = View.GONE
        }

        //display close parentheses and next power if any
        for (idx in 1 until unit.closedParenthesis + 1) { //NOSONAR
            //fill the layout with close parentheses and powers
            holder.layoutPowerAndCloseParentheses.visibility = View.VISIBLE

            //display close parenthesis with the same display as all the other text views
            val textViewCloseParentheses = cloneTextView(mainFractionCalculatorActivity, holder.layoutPowerAndCloseParentheses, holder.textViewCloseParenthesis, R.style.TextViewSolutionExpressionDefaultPart, R.font.lato)
            textViewCloseParentheses.text = ")"

            //display power near the close parenthesis if exist
            if (unit.hasPowerAt(idx)) {
                // The power view is added right after its ")" so the layout reads ")²" in order.
                val textViewPower = cloneTextView(mainFractionCalculatorActivity, holder.layoutPowerAndCloseParentheses, holder.textViewPower, R.style.TextViewExpressionPowerInSolution, R.font.lato)
                textViewPower.text = unit.getPowerAt(idx)
            }
        }
    }

    /**
     * Displays the inner close parenthesis of a fraction that has a power before parentheses.
     */
    private fun displayInnerCloseParentheses(unit: UnitVO, holder: ViewHolder) {
        // Uses the same condition as the extra "(" in displayOpenParentheses, so the two always
        // appear together.
        if(unit.hasPowerBeforeParentheses() && unit.isFraction()) {
            holder.textViewCloseInnerParenthesis.visibility = View.VISIBLE
            holder.textViewCloseInnerParenthesis.text = ")"
        }
        else {
            holder.textViewCloseInnerParenthesis.visibility = View.GONE
        }
    }

    /**
     * Displays the negation symbol under certain conditions.
     */
    private fun displayUnitNegativeSymbol(unit: UnitVO, holder: ViewHolder) {
        // Uses isNegative only; mainNumber is shown without a sign of its own.
        if (unit.isNegative) {
            holder.textViewNegation.visibility = View.VISIBLE
            holder.textViewNegation.text = "-"
        } else {
            holder.textViewNegation.visibility = View.GONE
        }
    }
}
