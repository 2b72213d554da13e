/*
 * Draws an Expression as a horizontal RecyclerView row with one item per FractionUnit, showing its
 * sign, grouped number, operator, percent sign, parentheses and powers. onBindViewHolder casts the
 * holder and delegates to bindItem, which calls the small update helpers in turn. When a unit has
 * a nested expression, bindItem builds two more adapters of this class for its up and down parts,
 * so fractions nest recursively. The showSolution flag chooses how parentheses and powers are
 * drawn: counted parentheses with closing parts created at bind time, or one plain pair around the
 * unit.
 */
package app.calculator.ui2

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.FontRes
import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.ThemeHelper
import app.util.StringUtils
import app.util.ToastHelper
import calc2.Expression
import calc2.FractionUnit
import calc2.Operation
import com.ba.fractioncalculator.MainFractionCalculatorActivity
import com.ba.fractioncalculator.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SolutionExpressionAdapter2(private var expression: Expression,
                                 private val mainFractionCalculatorActivity: MainFractionCalculatorActivity, private var showSolution: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * Builds a TextView styled by `val`, copies existingView's layout params so it is sized like
     * the inflated template, forces it visible and appends it to parent. On Lollipop and later the
     * style goes to the four-argument constructor and the font is loaded; a missing font is logged
     * and recorded to Crashlytics, and the view keeps its default typeface. On older versions the
     * style is applied through a ContextThemeWrapper and no font is set.
     */
    private fun createTextView(context: Context, parent: LinearLayout, existingView: TextView, @StyleRes `val`: Int, @FontRes fontId: Int): TextView
    {
        val textView: TextView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView = TextView(context, null, 0, `val`)
            try {
                textView.typeface = ResourcesCompat.getFont(context, fontId)
            }
            catch (ex: Resources.NotFoundException) {
                FirebaseCrashlytics.getInstance().log("Fond resource not found with id $fontId")
                FirebaseCrashlytics.getInstance().recordException(ex)
            }

        }
        else {
            textView = TextView(ContextThemeWrapper(context, `val`))
        }
        textView.layoutParams = existingView.layoutParams
        textView.visibility = View.VISIBLE
        parent.addView(textView)
        return textView
    }

    /**
     * Pairs with the extra "(" that updateOpenParentheses adds: the inner ")" shows only when the
     * unit has a zero power and a nested expression.
     */
    private fun updateInnerClose(fractionUnit: FractionUnit, holder: ExpressionViewHolder)
    {
        if (fractionUnit.hasZeroPower() && fractionUnit.hasNestedExpression()) {
            holder.closeInnerParenthesis.visibility = View.VISIBLE
            holder.closeInnerParenthesis.text = ")"
        }
        else {
            holder.closeInnerParenthesis.visibility = View.GONE
        }
    }

    /**
     * Example: openedParentheses 2 plus a zero power and a nested expression gives "(((". A count
     * of 0 without that case gives an empty string, and the view is hidden.
     */
    private fun updateOpenParentheses(fractionUnit: FractionUnit, holder: ExpressionViewHolder)
    {
        // first the number of opened parentheses
        val stringBuilder = StringBuilder()

        stringBuilder.append("")

        val openCount = fractionUnit.openedParentheses
        for (i in 0 until openCount) {
            stringBuilder.append("(")
        }

        // one more, for inner close
        if (fractionUnit.hasZeroPower() && fractionUnit.hasNestedExpression()) {
            stringBuilder.append("(")
        }

        if (StringUtils.isNotEmptyOrNull(stringBuilder.toString())) {
            holder.openParenthesis.visibility = View.VISIBLE
            holder.openParenthesis.text = stringBuilder.toString()
        }
        else {
            holder.openParenthesis.visibility = View.GONE
        }
    }

    /**
     * The last unit never shows an operator. Example: units [a with +, b with NONE, c] render as
     * "a + b = c". A NONE operation on a non-last unit becomes "=" in the primary color, and any
     * other operation becomes its symbol, padded with spaces, in the secondary color.
     */
    private fun updateOperator(position: Int, holder: ExpressionViewHolder, fractionUnit: FractionUnit)
    {
        // math operator
        if (!isLastItem(position)) {
            holder.operator.visibility = View.VISIBLE
            if (fractionUnit.operation !== Operation.NONE) {
                holder.operator.text = " " + fractionUnit.operation.symbol + " "
                holder.setOperatorColorSecondary()
            }
            else {
                holder.operator.text = "   =   "
                holder.setOperatorColorPrimary()
            }
        }
        else {
            holder.operator.visibility = View.GONE
        }
    }

    private fun getItem(position: Int): FractionUnit
    {
        // The `as` cast throws ClassCastException if the expression holds a unit that is not a
        // FractionUnit.
        return this.expression.units[position] as FractionUnit
    }

    override fun getItemCount(): Int
    {
        return this.expression.units.size
    }

    /**
     * With 3 units only position 2 counts as last, and this decides whether updateOperator hides
     * the operator.
     */
    private fun isLastItem(position: Int): Boolean
    {
        return position == itemCount - 1
    }

    /**
     * Used only outside solution mode. It draws a single "(" … ")" pair around a zero-power nested
     * unit and hides both views otherwise.
     */
    private fun updateParenthesesPair(fractionUnit: FractionUnit, holder: ExpressionViewHolder)
    {
        if (fractionUnit.hasZeroPower() && fractionUnit.hasNestedExpression()) { // if zero power and Expression
            holder.openParenthesis.visibility = View.VISIBLE
            holder.openParenthesis.text = "("
            holder.closeInnerParenthesis.visibility = View.VISIBLE
            holder.closeInnerParenthesis.text = ")"
        }
        else {
            holder.openParenthesis.visibility = View.GONE
            holder.closeInnerParenthesis.visibility = View.GONE
        }
    }

    private fun updatePercent(fractionUnit: FractionUnit, holder: ExpressionViewHolder)
    {
        if (fractionUnit.isPercentage) {
            holder.percentage.visibility = View.VISIBLE
            holder.percentage.text = "%"
        }
        else {
            holder.percentage.visibility = View.GONE
        }
    }

    /**
     * Used only outside solution mode. The power with index 0 is drawn before the parentheses.
     */
    private fun updatePower(fractionUnit: FractionUnit, holder: ExpressionViewHolder)
    {
        // for zero power
        if (fractionUnit.hasZeroPower()) {
            holder.powerBeforeParentheses.visibility = View.VISIBLE
            holder.powerBeforeParentheses.text = fractionUnit.getPower(0)
        }
        else {
            holder.powerBeforeParentheses.visibility = View.GONE
        }
    }



    /**
     * Solution-mode counterpart of updatePower. It also draws one ")" for each closed parenthesis,
     * each followed by its power when the unit has one. Example: closedParentheses 2 with only
     * power 2 present gives ")", ")", then power 2.
     */
    private fun updateSolutionParts(fractionUnit: FractionUnit, holder: ExpressionViewHolder)
    {
        // two solution parts
        // 0^0 - power before parentheses
        // )^...^... - power after closing parentheses

        // remove the views, to clear previous state
        holder.parenthesesAndPowerLayout.removeAllViewsInLayout()
        // The layout stays hidden unless the loop below adds a part. With closedParentheses 0 the
        // range 1..0 is empty, so nothing is added.
        holder.parenthesesAndPowerLayout.visibility = View.GONE
        // the first solution part, for the power 0
        // if has zero power
        if (fractionUnit.hasPower(0)) {
            holder.powerBeforeParentheses.visibility = View.VISIBLE
            holder.powerBeforeParentheses.text = fractionUnit.getPower(0)
        }
        else {
            holder.powerBeforeParentheses.visibility = View.GONE
        }

        // one closing parenthesis per index, starting at 1, each followed by its power if any
        for (i in 1..fractionUnit.closedParentheses) {
            holder.parenthesesAndPowerLayout.visibility = View.VISIBLE
            // closing parentheses
            val tv = createTextView(mainFractionCalculatorActivity, holder.parenthesesAndPowerLayout, holder.closeParenthesis,
                R.style.TextViewSolutionExpressionDefaultPart, R.font.lato)
            tv.text = ")"
            // Power indexes line up with the parenthesis count, so index i is the power written
            // after the i-th ")".
            if (fractionUnit.hasPower(i)) {
                val tv2 = createTextView(mainFractionCalculatorActivity, holder.parenthesesAndPowerLayout, holder.power,
                    R.style.TextViewExpressionPowerInSolution, R.font.lato)
                tv2.text = fractionUnit.getPower(i)
            }
        }
    }

    /**
     * Shows a leading "-" only for negative units and hides the view otherwise, so a recycled
     * holder never keeps an old sign.
     */
    private fun updateNegation(fractionUnit: FractionUnit, holder: ExpressionViewHolder)
    {
        if (fractionUnit.isNegative) {
            holder.negation.visibility = View.VISIBLE
            holder.negation.text = "-"
        }
        else {
            holder.negation.visibility = View.GONE
        }
    }

    /**
     * The view type is ignored because every unit uses the same layout. Inflating with
     * attachToRoot false leaves attaching to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ExpressionViewHolder
    {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.unit_in_solution_expression, parent, false)
        return ExpressionViewHolder(mainFractionCalculatorActivity, v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // The cast holds because onCreateViewHolder only ever returns ExpressionViewHolder.
        val expViewHolder = holder as ExpressionViewHolder
        bindItem(expViewHolder, position)
    }

    /**
     * Each helper sets every view it owns to either visible or gone, so a recycled holder shows no
     * leftovers from its previous unit.
     */
    fun bindItem(holder: ExpressionViewHolder, position: Int)
    {
        val fractionUnit = getItem(position)

        // The main number below has its grouping done with a space and ".", and then "." is
        // swapped for the theme's decimal separator.
        updateNegation(fractionUnit, holder)

        // main part with grouped digits and the localized decimal separator
        holder.mainPart.text = StringUtils.addGroupSeparators(fractionUnit.mainNumber, " ", ".").replace(".",
            ThemeHelper.getDecimalSeparator(
                holder.context), false)
        // fraction layout
        if (fractionUnit.hasNestedExpression()) {
            holder.fractionLayout.visibility = View.VISIBLE

            // New child adapters are built on every bind, and they always pass true for
            // showSolution, whatever this adapter's own flag is.
            val upAdapter = SolutionExpressionAdapter2(
                fractionUnit.upExpression, mainFractionCalculatorActivity, true)
            holder.upRecycler.adapter = upAdapter

            val downAdapter = SolutionExpressionAdapter2(
                fractionUnit.downExpression, mainFractionCalculatorActivity,true)
            holder.downRecycler.adapter = downAdapter
        }
        else {
            // Hiding the fraction layout keeps a recycled holder from showing the previous unit's
            // nested parts.
            holder.fractionLayout.visibility = View.GONE
        }
        updateOperator(position, holder, fractionUnit)

        updatePercent(fractionUnit, holder)

        // The two branches both write openParenthesis, closeInnerParenthesis and
        // powerBeforeParentheses, but in different ways. Only one branch runs per bind, so the
        // chosen mode decides what those views show.
        if (this.showSolution) { // just for showing calculation solution
            updateOpenParentheses(fractionUnit, holder)
            updateSolutionParts(fractionUnit, holder)
            updateInnerClose(fractionUnit, holder)
        }
        else {
            updateParenthesesPair(fractionUnit, holder)
            updatePower(fractionUnit, holder)
        }
    }

    /**
     * Holds the item's views, looked up once per inflated view. The context it receives is the
     * activity, which is also used for colors and layout managers.
     */
    class ExpressionViewHolder(val context: Context, v: View) : RecyclerView.ViewHolder(v)
    {
        val negation: TextView
        val mainPart: TextView
        val operator: TextView
        val percentage: TextView
        val power: TextView
        val powerBeforeParentheses: TextView
        private val lineSeparator: LinearLayout
        val openParenthesis: TextView // just for calculation solution
        val closeParenthesis: TextView // just for calculation solution
        val closeInnerParenthesis: TextView // just for calculation solution
        val parenthesesAndPowerLayout: LinearLayout // just for calculation solution
        val fractionLayout: LinearLayout
        val upRecycler: RecyclerView
        val downRecycler: RecyclerView

        init
        {
            mainPart = v.findViewById(R.id.text_main_part)
            operator = v.findViewById(R.id.text_operator)
            power = v.findViewById(R.id.text_power)
            powerBeforeParentheses = v.findViewById(R.id.text_power_before_parentheses)
            percentage = v.findViewById(R.id.text_percentage)
            negation = v.findViewById(R.id.text_negation)
            lineSeparator = v.findViewById(R.id.line_separator)
            openParenthesis = v.findViewById(R.id.text_open_parenthesis)
            closeParenthesis = v.findViewById(R.id.text_close_parenthesis)
            closeInnerParenthesis = v.findViewById(R.id.text_close_inner_parenthesis)
            fractionLayout = v.findViewById(R.id.layout_fraction)
            parenthesesAndPowerLayout = v.findViewById(R.id.layout_parentheses_and_power)
            upRecycler = v.findViewById(R.id.recycler_view_fraction_up)
            // Both nested recyclers get horizontal layout managers once, here, so each bind only
            // has to swap their adapters.
            upRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            downRecycler = v.findViewById(R.id.recycler_view_fraction_down)
            downRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }

        /**
         * The primary color marks the "=" that stands for Operation.NONE.
         */
        fun setOperatorColorPrimary()
        {
            operator.setTextColor(ToastHelper.getExpressionColorForDark(context))
        }

        /**
         * The secondary color marks ordinary operator symbols.
         */
        fun setOperatorColorSecondary()
        {
            operator.setTextColor(ToastHelper.getExpHintTextColor(context))
        }
    }
}
