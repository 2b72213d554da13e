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
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ba.fractioncalculator.MainFractionCalculatorActivity
import com.ba.fractioncalculator.R
import com.ba.fractioncalculator.frontend.UiStatus
import com.ba.fractioncalculator.service.vo.ExpressionVO
import com.ba.fractioncalculator.service.vo.FractionPart
import com.ba.fractioncalculator.service.vo.Operation
import com.ba.fractioncalculator.service.vo.UnitVO
import com.ba.fractioncalculator.settings.SettingsUtils
import com.ba.fractioncalculator.utils.DeviceUtils
import com.ba.fractioncalculator.utils.StringUtils
import com.ba.fractioncalculator.utils.UiUtils
import com.ba.fractioncalculator.utils.VersionUtils

/**
 * Adapter that draws one expression as a horizontal row of units: positions first cover the units
 * left of the equals sign, then the ordinary units. A fraction unit gets two nested adapters of
 * this same class for its numerator and denominator, with that unit as parentUnit, so fractions
 * inside fractions nest to any depth. The fractionPart value tells which power-typing flag in
 * UiStatus applies to this adapter.
 */
class RecycleViewExpressionAdapter(val expression: ExpressionVO,
                                   val parentUnit: UnitVO?,
                                   private val isParentInLeftToEqual: Boolean,
                                   private val fractionPart: FractionPart,
                                   val mainFractionCalculatorActivity: MainFractionCalculatorActivity)
    : RecyclerView.Adapter<RecycleViewExpressionAdapter.ViewHolder>() {

    /**
     * Builds a new TextView from a style and font, takes the template's layout params, makes it
     * visible and appends it to the layout. On Lollipop and above the style is passed as
     * defStyleRes and the font is loaded; a missing font is ignored and the default typeface
     * stays. On older versions the style is applied through a ContextThemeWrapper and no font is
     * set.
     */
    private fun cloneTextView(context: Context, layout: LinearLayout, textViewOrig: TextView, styleId: Int, fontId: Int): TextView {
        lateinit var ret: TextView

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ret = TextView(context, null, 0, styleId)
            try {
                ret.typeface = ResourcesCompat.getFont(context, fontId)
            }
            catch (ex: Resources.NotFoundException) {}
        }
        else {
            @Suppress("DEPRECATION")
            ret = TextView(ContextThemeWrapper(context, styleId))
        }

        // Reusing the template's params makes each clone size and align like the template view in
        // the layout.
        ret.layoutParams = textViewOrig.layoutParams
        // Set outright so the clone shows whatever visibility the template has.
        ret.visibility = View.VISIBLE
        layout.addView(ret)

        return ret
    }

    private fun displayCalculationOrder(unit: UnitVO, holder: ViewHolder) {
        // All three conditions must hold. For example, an expression of three units shows no order
        // numbers even when their calculationOrder is set, and no numbers show while the solution
        // panel is closed.
        if (unit.calculationOrder > 0 && itemCount > 3 && UiStatus.solutionOpened) {
            holder.textViewOrder.visibility = View.VISIBLE
            holder.textViewOrder.text = unit.calculationOrder.toString()
        }
        else
            holder.textViewOrder.visibility = View.GONE
    }

    private fun displayInnerCloseParentheses(unit: UnitVO, holder: ViewHolder) {
        // Pairs with the extra "(" added in displayOpenedParentheses, so a fraction with a power
        // before parentheses is wrapped in its own pair of brackets.
        if (unit.hasPowerBeforeParentheses() && unit.isFraction()) {
            holder.textViewCloseInnerParenthesis.visibility = View.VISIBLE
            holder.textViewCloseInnerParenthesis.text = ")"
        }
        else
            holder.textViewCloseInnerParenthesis.visibility = View.GONE
    }

    private fun displayNegativeUnitSymbol(unit: UnitVO, holder: ViewHolder) {
        if (unit.isNegative) {
            holder.textViewNegation.visibility = View.VISIBLE
            holder.textViewNegation.text = "-"
        }
        else
            holder.textViewNegation.visibility = View.GONE
    }

    private fun displayOpenedParentheses(unit: UnitVO, holder: ViewHolder) {
        val parentheses = StringBuilder("")

        // For example, openedParenthesis = 2 on a fraction with a power before parentheses gives
        // "(((".
        for (i in 0 until unit.openedParenthesis)
            parentheses.append("(")
        if (unit.hasPowerBeforeParentheses() && unit.isFraction())
            parentheses.append("(")

        // When nothing was appended, the view is hidden and not left as an empty gap.
        if (StringUtils.isNotEmpty(parentheses.toString())) {
            holder.textViewOpenParenthesis.visibility = View.VISIBLE
            holder.textViewOpenParenthesis.text = parentheses.toString()
        }
        else
            holder.textViewOpenParenthesis.visibility = View.GONE
    }

    private fun displayOperationSymbol(position: Int, holder: ViewHolder, unit: UnitVO) {
        // The last left-to-equal unit shows "=" in place of its own operation, which marks the
        // boundary between the two sides. For example, with three left-to-equal units, position 2
        // gets "=" even when its operation is set.
        if (expression.leftToEqualUnits.isNotEmpty() && expression.leftToEqualUnits.size - 1 == position) {
            holder.textViewOperator.visibility = View.VISIBLE
            holder.textViewOperator.text = "="
        }
        else if (unit.operation != Operation.NONE) {
            holder.textViewOperator.visibility = View.VISIBLE
            holder.textViewOperator.text = unit.operation.displayedSymbol
        }
        else
            holder.textViewOperator.visibility = View.GONE
    }

    private fun displayPercentageSymbol(unit: UnitVO, holder: ViewHolder) {
        if (unit.isPercentage) {
            holder.textViewPercentage.visibility = View.VISIBLE
            holder.textViewPercentage.text = "%"
        }
        else
            holder.textViewPercentage.visibility = View.GONE
    }

    private fun displayPowerAndClosedParentheses(unit: UnitVO, holder: ViewHolder, isInFraction: Boolean) {
        // The power and ")" views are cloned on every bind, so a recycled holder must be cleared
        // first or it would pile up the views of earlier binds.
        holder.layoutPowerAndCloseParentheses.removeAllViewsInLayout()
        holder.layoutPowerAndCloseParentheses.visibility = View.GONE

        // Power index 0 belongs to the unit itself, and index i is the power after the i-th
        // closing parenthesis. For example, closedParenthesis = 2 with powers at 0 and 2 lays out
        // as power, ")", ")", power.
        if (unit.hasPowerAt(0)) {
            holder.layoutPowerAndCloseParentheses.visibility = View.VISIBLE
            val textViewPower = cloneTextView(
                mainFractionCalculatorActivity, holder.layoutPowerAndCloseParentheses, holder.textViewPower,
                R.style.TextViewExpressionPower, R.font.lato)
            textViewPower.text = unit.getPowerAt(0)
        }

        // The range is empty when closedParenthesis is 0, so only the index-0 power can appear.
        for (i in 1 .. unit.closedParenthesis) {
            holder.layoutPowerAndCloseParentheses.visibility = View.VISIBLE
            val textView  = cloneTextView(
                mainFractionCalculatorActivity, holder.layoutPowerAndCloseParentheses, holder.textViewCloseParenthesis,
                if (isInFraction) R.style.TextViewExpressionFractionPart else R.style.TextViewExpressionParenthesis,
                if (isInFraction) R.font.lato else R.font.lato_light
            )
            textView.text = ")"

            if (unit.hasPowerAt(i)) {
                val textViewPower = cloneTextView(
                    mainFractionCalculatorActivity, holder.layoutPowerAndCloseParentheses, holder.textViewPower,
                    R.style.TextViewExpressionPower, R.font.lato)
                textViewPower.text = unit.getPowerAt(i)
            }
        }

        // Placeholder box for a power that is currently being typed
        if (!unit.hasPowerAt(unit.closedParenthesis) && UiStatus.isCalculatorMode && unit.selected &&
                ((fractionPart == FractionPart.MAIN && UiStatus.inPowerMode) ||
                        (fractionPart == FractionPart.UP && UiStatus.inPowerModeUpFraction) ||
                        (fractionPart == FractionPart.DOWN && UiStatus.inPowerModeDownFraction))) {
            // The box goes at index closedParenthesis, after the last ")". It appears only when
            // that slot has no power yet, the unit is selected in calculator mode, and the
            // power-mode flag for this adapter's fractionPart is set.
            holder.layoutPowerAndCloseParentheses.visibility = View.VISIBLE
            val textViewPower = cloneTextView(
                mainFractionCalculatorActivity, holder.layoutPowerAndCloseParentheses, holder.textViewPower,
                R.style.TextViewExpressionPower, R.font.lato)
            textViewPower.text = "\u25A1"
        }
    }

    /**
     * Positions 0 to L-1 map to leftToEqualUnits (size L) and the rest to units shifted by L. For
     * example, with L = 2, position 4 reads units[2].
     */
    private fun getUnitForPosition(position: Int): UnitVO {
        if (expression.leftToEqualUnits.isNotEmpty() && expression.leftToEqualUnits.size > position)
            return expression.leftToEqualUnits[position]
        else
            return expression.units[position - expression.leftToEqualUnits.size]
    }

    override fun getItemCount(): Int {
        // The count covers both lists, matching the index split in getUnitForPosition.
        return expression.units.size + expression.leftToEqualUnits.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val unit = getUnitForPosition(position)
        // Same test getUnitForPosition uses, so it is true exactly when the unit came from
        // leftToEqualUnits.
        val isLeftToEqual = expression.leftToEqualUnits.isNotEmpty() && expression.leftToEqualUnits.size > position

        // Switches the holder's text to the smaller fraction-part appearance when this adapter
        // draws a numerator or denominator.
        if (expression.isInFractionExpression)
            holder.adjustComponentStyle()

        if (unit.isFraction()) {
            holder.layoutFraction.visibility = View.VISIBLE

            // Fresh nested adapters are built on every bind. Each gets this unit as parent and the
            // left-side flag, so the nested text takes its color from the unit that holds it.
            val expressionUp =  unit.getOrCreateUpExpressionVO()
            val adapterUp = RecycleViewExpressionAdapter(expressionUp, unit, isLeftToEqual, FractionPart.UP, mainFractionCalculatorActivity)
            holder.recyclerViewFractionUp.adapter = adapterUp

            val expressionDown = unit.getOrCreateDownExpressionVO()
            val adapterDown = RecycleViewExpressionAdapter(expressionDown, unit, isLeftToEqual, FractionPart.DOWN, mainFractionCalculatorActivity)
            holder.recyclerViewFractionDown.adapter = adapterDown
        }
        else
            holder.layoutFraction.visibility = View.GONE

        // The holder keeps the uuid so a tap can report which unit was hit.
        holder.uuid = unit.uuid
        holder.selected = unit.selected

        displayNegativeUnitSymbol(unit, holder)

        // The number is grouped by thousands with spaces, then its "." decimal point is replaced
        // by the separator chosen in settings.
        holder.textViewMainPart.text = StringUtils.groupThousandsInNumber(unit.mainNumber, " ", ".")
            .replace(".", SettingsUtils.getDecimalSeparator(holder.context), false)

        displayOperationSymbol(position, holder, unit)
        displayPercentageSymbol(unit, holder)
        displayOpenedParentheses(unit, holder)
        displayInnerCloseParentheses(unit, holder)
        displayPowerAndClosedParentheses(unit, holder, expression.isInFractionExpression)

        // Clears any background a recycled holder still carries.
        holder.layoutUnitInExpression.background = null

        // Secondary color is used when the parent fraction lies left of the equals sign, when this
        // unit does, or when the unit is not selected. A selected unit is primary only at top
        // level or under a selected parent, so a selected unit inside an unselected fraction stays
        // secondary. This runs after displayPowerAndClosedParentheses because setTextColor also
        // colors the cloned power and ")" views.
        if (isParentInLeftToEqual || isLeftToEqual || !unit.selected) {
            holder.setSecondaryExpressionColor()
        }
        else if (parentUnit == null || parentUnit.selected) {
            holder.setPrimaryExpressionColor()
        }
        else
            holder.setSecondaryExpressionColor()

        displayCalculationOrder(unit, holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // A tap selects the unit in this expression, then selects the parent fraction in its own
        // expression. The activity is told the parent's uuid when the unit is nested, otherwise
        // the unit's own uuid.
        val listener = object : RecyclerViewUnitClick {
            override fun selectUnit(uuid: String) {
                // Vibration feedback uses the application context, not the activity.
                val context = mainFractionCalculatorActivity.applicationContext
                DeviceUtils.vibrate(context)

                expression.setSelectedUnit(uuid)
                if (parentUnit != null)
                    parentUnit.parentExpression.setSelectedUnit(parentUnit.uuid)

                mainFractionCalculatorActivity.clickExpression(parentUnit?.uuid ?: uuid)
            }
        }

        // attachToRoot is false because the RecyclerView attaches the item view itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.unit_in_expression, parent, false)
        return ViewHolder(mainFractionCalculatorActivity, v, listener)
    }

    /**
     * Caches the item's child views, keeps the uuid and selected flag from the last bind, and
     * forwards taps on the whole item to the adapter's listener.
     */
    class ViewHolder(val context: Context, v: View, clickListener: RecyclerViewUnitClick) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var innerClickListener: RecyclerViewUnitClick = clickListener
        /**
         * Empty until the first bind, so a tap before binding passes an empty uuid.
         */
        var uuid: String = ""
        var selected: Boolean = false

        var textViewNegation: TextView
        var textViewMainPart: TextView
        var textViewOperator: TextView
        var textViewPercentage: TextView

        var textViewOpenParenthesis: TextView
        var textViewCloseParenthesis: TextView
        var textViewCloseInnerParenthesis: TextView
        var textViewPower: TextView
        var textViewOrder: TextView

        private var fractionLineSeparator: LinearLayout
        var layoutUnitInExpression: LinearLayout
        var layoutFraction: LinearLayout
        var layoutPowerAndCloseParentheses: LinearLayout

        val recyclerViewFractionUp: RecyclerView
        val recyclerViewFractionDown: RecyclerView

        init {
            v.setOnClickListener(this)

            textViewNegation = v.findViewById(R.id.text_negation)
            textViewMainPart = v.findViewById(R.id.text_main_part)
            textViewOperator = v.findViewById(R.id.text_operator)
            textViewPercentage = v.findViewById(R.id.text_percentage)

            textViewOpenParenthesis = v.findViewById(R.id.text_open_parenthesis)
            textViewCloseParenthesis = v.findViewById(R.id.text_close_parenthesis)
            textViewCloseInnerParenthesis = v.findViewById(R.id.text_close_inner_parenthesis)
            textViewPower = v.findViewById(R.id.text_power)
            textViewOrder = v.findViewById(R.id.text_order)

            fractionLineSeparator = v.findViewById(R.id.line_separator)
            layoutUnitInExpression = v.findViewById(R.id.unit_in_expression_layout)
            layoutFraction = v.findViewById(R.id.layout_fraction)
            layoutPowerAndCloseParentheses = v.findViewById(R.id.layout_parentheses_and_power)

            recyclerViewFractionUp = v.findViewById(R.id.recycler_view_fraction_up)
            // Both nested lists run horizontally so the units of a numerator or denominator read
            // left to right.
            recyclerViewFractionUp.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

            recyclerViewFractionDown = v.findViewById(R.id.recycler_view_fraction_down)
            recyclerViewFractionDown.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }

        /**
         * Applies one color to the fixed text views and the fraction line, then to every TextView
         * clone in the power and bracket layout. Children that are not TextViews are skipped by
         * the safe cast.
         */
        private fun setTextColor(color: Int) {
            textViewNegation.setTextColor(color)
            textViewMainPart.setTextColor(color)
            textViewOpenParenthesis.setTextColor(color)
            textViewCloseInnerParenthesis.setTextColor(color)
            textViewOperator.setTextColor(color)
            fractionLineSeparator.setBackgroundColor(color)

            for (innerView in layoutPowerAndCloseParentheses.children)
                (innerView as? TextView)?.setTextColor(color)
        }

        /**
         * Applies the fraction-part appearance to the fixed text views. API 23 and above use the
         * one-argument setTextAppearance, and older versions use the deprecated overload that
         * takes a context. Nothing here switches back to the normal style.
         */
        fun adjustComponentStyle() {
            if (VersionUtils.is23orGreater()) {
                textViewMainPart.setTextAppearance(R.style.TextViewExpressionFractionPart)
                textViewNegation.setTextAppearance(R.style.TextViewExpressionFractionPart)
                textViewOperator.setTextAppearance(R.style.TextViewExpressionFractionPart)
                textViewPercentage.setTextAppearance(R.style.TextViewExpressionFractionPart)
                textViewOpenParenthesis.setTextAppearance(R.style.TextViewExpressionFractionPart)
                textViewCloseParenthesis.setTextAppearance(R.style.TextViewExpressionFractionPart)
                textViewCloseInnerParenthesis.setTextAppearance(R.style.TextViewExpressionFractionPart)
            }
            else {
                @Suppress("DEPRECATION")
                textViewMainPart.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                @Suppress("DEPRECATION")
                textViewNegation.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                @Suppress("DEPRECATION")
                textViewOperator.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                @Suppress("DEPRECATION")
                textViewPercentage.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                @Suppress("DEPRECATION")
                textViewOpenParenthesis.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                @Suppress("DEPRECATION")
                textViewCloseParenthesis.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                @Suppress("DEPRECATION")
                textViewCloseInnerParenthesis.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
            }
        }

        /**
         * Reports the uuid from the most recent bind, so the recycled holder always sends the unit
         * it currently shows.
         */
        override fun onClick(v: View) {
            innerClickListener.selectUnit(uuid)
        }

        /**
         * Primary color comes from the expression text color for the given context.
         */
        fun setPrimaryExpressionColor() {
            setTextColor(UiUtils.getExpressionTextColor(context))
        }

        /**
         * Secondary color reuses the hint text color for the unselected or left-side look.
         */
        fun setSecondaryExpressionColor() {
            setTextColor(UiUtils.getHintTextColor(context))
        }
    }
}
