/*
 * Draws an Expression as one horizontal row, with one item per unit. Item positions run through
 * leftToEqualUnits first and then through units. A unit that holds a nested expression gets two
 * more instances of this adapter, one for its upper part and one for its lower part, so fractions
 * render recursively. Each bind calls small setup helpers, and each helper sets its view's
 * visibility in both branches, so a recycled holder never shows a previous unit's signs,
 * parentheses or powers. The helpers create the power and closing-parenthesis views at bind time
 * inside a dedicated layout that is cleared first.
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
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import calc2.Expression
import calc2.FractionUnit
import calc2.Operation
import com.ba.fractioncalculator.MainFractionCalculatorActivity
import com.ba.fractioncalculator.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.ui.ThemeHelper
import app.util.StringUtils

class SolutionExpressionAdapter(
    private var expression: Expression,
    private val mainFractionCalculatorActivity: MainFractionCalculatorActivity
) : RecyclerView.Adapter<SolutionExpressionAdapter.ExpressionViewHolder>() {

    /**
     * Grouping is applied with "." as the decimal mark, and only afterwards is "." swapped for the
     * theme's decimal separator.
     */
    fun bindExpression(holder: ExpressionViewHolder, position: Int) {
        val expression = getExpressionAt(position)

        holder.expressionText = expression.uuid
        holder.parenthesized = expression.isSelected
        setupNegation(expression, holder)
        var mainNumber = StringUtils.addGroupSeparators(expression.mainNumber, " ", ".")
        mainNumber = mainNumber.replace(".", ThemeHelper.getDecimalSeparator(holder.context), false)
        holder.mainPartView.text = mainNumber
        // Child adapters are rebuilt on every bind, so nesting depth only follows the data. The
        // else branch hides the fraction area for plain numbers.
        if (expression.hasNestedExpression()) {
            holder.fractionLayout.visibility = View.VISIBLE

            val fractionUpAdapter: RecyclerView.Adapter<*> =
                SolutionExpressionAdapter(expression.getUpExpression(), mainFractionCalculatorActivity)
            holder.fractionUpRecycler.adapter = fractionUpAdapter
            val fractionDownAdapter: RecyclerView.Adapter<*> =
                SolutionExpressionAdapter(expression.getDownExpression(), mainFractionCalculatorActivity)
            holder.fractionDownRecycler.adapter = fractionDownAdapter
        } else {
            holder.fractionLayout.visibility = View.GONE
        }
        setupOperator(position, holder, expression)
        setupPercentage(expression, holder)
        setupOpenParenthesis(expression, holder)
        setupPowers(expression, holder)
        setupInnerCloseParenthesis(expression, holder)
    }

    private fun setupInnerCloseParenthesis(
        expression: FractionUnit,
        holder: ExpressionViewHolder
    ) {
        // This uses the same condition as the extra "(" in setupOpenParenthesis, so the two
        // parentheses always appear together.
        if (expression.hasZeroPower() && expression.hasNestedExpression()) {
            holder.innerCloseParenthesisView.visibility = View.VISIBLE
            holder.innerCloseParenthesisView.text = ")"
        } else {
            holder.innerCloseParenthesisView.visibility = View.GONE
        }
    }

    private fun setupNegation(expression: FractionUnit, holder: ExpressionViewHolder) {
        if (expression.isNegative) {
            holder.negationView.visibility = View.VISIBLE
            holder.negationView.text = "-"
        } else {
            holder.negationView.visibility = View.GONE
        }
    }

    /**
     * Clearing the layout removes views a recycled holder created on an earlier bind. The layout
     * stays hidden unless at least one closing parenthesis is drawn. Power index 0 goes in the
     * fixed view ahead of the closing parentheses. Index i from 1 belongs after the i-th ")". For
     * example, closedParentheses = 2 with hasPower(2) produces ") )" followed by the second power.
     * When closedParentheses is 0 the loop does not run.
     */
    private fun setupPowers(expression: FractionUnit, holder: ExpressionViewHolder) {
        holder.parenthesesAndPowerLayout.removeAllViewsInLayout()
        holder.parenthesesAndPowerLayout.visibility = View.GONE

        if (expression.hasPower(0)) {
            holder.powerBeforeParenthesesView.visibility = View.VISIBLE
            holder.powerBeforeParenthesesView.text = expression.getPower(0)
        } else {
            holder.powerBeforeParenthesesView.visibility = View.GONE
        }

        for (i in 1 until expression.closedParentheses + 1) {
            holder.parenthesesAndPowerLayout.visibility = View.VISIBLE
            val closeParenthesisView = createTextView(
                mainFractionCalculatorActivity,
                holder.parenthesesAndPowerLayout,
                holder.closeParenthesisView,
                R.style.TextViewSolutionExpressionDefaultPart,
                R.font.lato
            )
            closeParenthesisView.text = ")"

            if (expression.hasPower(i)) {
                val powerView = createTextView(
                    mainFractionCalculatorActivity,
                    holder.parenthesesAndPowerLayout, holder.powerView,
                    R.style.TextViewExpressionPowerInSolution,
                    R.font.lato
                )
                powerView.text = expression.getPower(i)
            }
        }
    }

    /**
     * The new view copies the template's layout params, so it sizes like the static views in the
     * item layout, and it is added to the layout before being returned so the caller only sets its
     * text. A missing font is logged, and the view keeps its default typeface. The older-API
     * branch never sets the font.
     */
    private fun createTextView(
        context: Context,
        layout: LinearLayout,
        template: TextView,
        resId: Int,
        fontId: Int
    ): TextView {
        val textView: TextView
        // The style-taking constructor needs API 21; older versions get the style through a themed context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView = TextView(context, null, 0, resId)
            try {
                textView.typeface = ResourcesCompat.getFont(context, fontId)
            } catch (e: Resources.NotFoundException) {
                FirebaseCrashlytics.getInstance().log("Fond resource not found with id $fontId")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else {
            textView = TextView(ContextThemeWrapper(context, resId))
        }
        textView.layoutParams = template.layoutParams
        textView.visibility = View.VISIBLE
        layout.addView(textView)
        return textView
    }

    /**
     * For example, two opened parentheses plus a zero power on a nested unit produce "(((". With
     * no opened parentheses and no such case, the builder stays empty and the view is hidden.
     */
    private fun setupOpenParenthesis(expression: FractionUnit, holder: ExpressionViewHolder) {
        val builder = StringBuilder("")
        for (i in 0 until expression.openedParentheses) {
            builder.append("(")
        }
        if (expression.hasZeroPower()) {
            if (expression.hasNestedExpression()) {
                builder.append("(")
            }
        }
        if (StringUtils.isNotEmptyOrNull(builder.toString())) {
            holder.openParenthesisView.visibility = View.VISIBLE
            holder.openParenthesisView.text = builder.toString()
        } else {
            holder.openParenthesisView.visibility = View.GONE
        }
    }

    private fun setupPercentage(expression: FractionUnit, holder: ExpressionViewHolder) {
        if (expression.isPercentage) {
            holder.percentageView.visibility = View.VISIBLE
            holder.percentageView.text = "%"
        } else {
            holder.percentageView.visibility = View.GONE
        }
    }

    /**
     * this.expression is the whole row and the expression parameter is the current unit. When
     * there is a left side, its last item shows " = " in place of its own operation. For example,
     * with two left units, position 1 gets " = ". Every other position shows its operation padded
     * with spaces, or hides the view for Operation.NONE.
     */
    private fun setupOperator(
        position: Int,
        holder: ExpressionViewHolder,
        expression: FractionUnit
    ) {
        if (this.expression.leftToEqualUnits.isNotEmpty()) {
            if (this.expression.leftToEqualUnits.size - 1 == position) {
                holder.operatorView.visibility = View.VISIBLE
                holder.operatorView.text = " = "
            } else {
                if (expression.getOperation() == Operation.NONE) {
                    holder.operatorView.visibility = View.GONE
                } else {
                    holder.operatorView.visibility = View.VISIBLE
                    holder.operatorView.text =
                        " " + expression.getOperation().symbol + " "
                }
            }
        } else {
            if (expression.getOperation() == Operation.NONE) {
                holder.operatorView.visibility = View.GONE
            } else {
                holder.operatorView.visibility = View.VISIBLE
                holder.operatorView.text =
                    " " + expression.getOperation().symbol + " "
            }
        }
    }

    // Units left of the equals sign come first, followed by the remaining units.
    private fun getExpressionAt(position: Int): FractionUnit {
        val expression: FractionUnit
        // For example, with 2 left units and 3 units, positions 0–1 read leftToEqualUnits, and
        // positions 2–4 map to units[0]–units[2] by subtracting the left size.
        if (this.expression.leftToEqualUnits.isNotEmpty() && this.expression.leftToEqualUnits.size > position) {
            expression = this.expression.leftToEqualUnits[position]
        } else {
            expression = this.expression.units[position - this.expression.leftToEqualUnits.size]
        }
        return expression
    }

    override fun getItemCount(): Int {
        // This count must match the indexing in getExpressionAt, or a position would fall outside
        // units.
        return this.expression.units.size + this.expression.leftToEqualUnits.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExpressionViewHolder {
        val itemLayoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.unit_in_solution_expression, parent, false)

        // The activity itself is passed as the holder's context, and the holder uses it for its
        // nested layout managers.
        return ExpressionViewHolder(mainFractionCalculatorActivity, itemLayoutView)
    }

    override fun onBindViewHolder(holder: ExpressionViewHolder, position: Int) {
        bindExpression(holder, position)
    }

    /**
     * Views are looked up once per holder. Both nested fraction lists get horizontal layout
     * managers here, so bindExpression only has to assign their adapters.
     */
    class ExpressionViewHolder(val context: Context, v: View) : RecyclerView.ViewHolder(v) {
        var expressionText: String = ""
        val negationView: TextView = v.findViewById(R.id.text_negation)
        val mainPartView: TextView = v.findViewById(R.id.text_main_part)
        val operatorView: TextView = v.findViewById(R.id.text_operator)
        val percentageView: TextView = v.findViewById(R.id.text_percentage)
        val openParenthesisView: TextView = v.findViewById(R.id.text_open_parenthesis)
        val closeParenthesisView: TextView = v.findViewById(R.id.text_close_parenthesis)
        val innerCloseParenthesisView: TextView = v.findViewById(R.id.text_close_inner_parenthesis)
        val powerView: TextView = v.findViewById(R.id.text_power)
        val powerBeforeParenthesesView: TextView = v.findViewById(R.id.text_power_before_parentheses)
        private val lineSeparator: LinearLayout = v.findViewById(R.id.line_separator)
        val fractionLayout: LinearLayout = v.findViewById(R.id.layout_fraction)
        val parenthesesAndPowerLayout: LinearLayout = v.findViewById(R.id.layout_parentheses_and_power)
        val fractionUpRecycler: RecyclerView = v.findViewById(R.id.recycler_view_fraction_up)
        val fractionDownRecycler: RecyclerView = v.findViewById(R.id.recycler_view_fraction_down)
        var parenthesized: Boolean = false

        init {
            fractionUpRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            fractionDownRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
    }
}
