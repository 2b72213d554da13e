/*
 * Renders the units of an Expression as one horizontal RecyclerView row. Units left of the equals
 * sign come first, followed by the ordinary units. Each bind toggles the negation, operator,
 * percentage, parenthesis, power and order views, and rebuilds the closing-parenthesis and power
 * views inside parenthesesLayout. A unit holding a fraction gets two new child ExpressionAdapters
 * for its upper and lower expressions, so rendering recurses. A click travels from the holder to a
 * listener built in onCreateViewHolder, which updates the selection by uuid and asks the activity
 * to refresh.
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
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calculator.ui.AppState
import app.ui.ThemeHelper
import app.util.AdHelper
import app.util.DeviceCapabilities
import app.util.StringUtils
import app.util.ToastHelper
import calc2.Expression
import calc2.FractionPart
import calc2.FractionUnit
import calc2.Operation
import com.ba.fractioncalculator.MainFractionCalculatorActivity
import com.ba.fractioncalculator.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * parentUnit is null for a top-level adapter and is the fraction-owning unit for child adapters.
 * Child adapters created in bindUnit receive the parent unit's left-of-equals flag as isNested.
 * fractionPart selects which AppState flag gates the input placeholder in bindContent.
 */
class ExpressionAdapter(
    val expression: Expression,
    val parentUnit: FractionUnit?,
    private val isNested: Boolean,
    private val fractionPart: FractionPart,
    val activity: MainFractionCalculatorActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Caches every view lookup once per inflated row. expressionId is refreshed on each bind so a
     * recycled holder reports the unit it currently shows.
     */
    class ExpressionViewHolder(context: Context, v: View, private val clickListener: ExpressionClickListener) :
        RecyclerView.ViewHolder(v), View.OnClickListener {
        val negationView: TextView = v.findViewById(R.id.text_negation)
        val mainPartView: TextView = v.findViewById(R.id.text_main_part)
        val operatorView: TextView = v.findViewById(R.id.text_operator)
        val percentageView: TextView = v.findViewById(R.id.text_percentage)
        val openParenthesisView: TextView = v.findViewById(R.id.text_open_parenthesis)
        val closeParenthesisView: TextView = v.findViewById(R.id.text_close_parenthesis)
        val closeInnerParenthesisView: TextView = v.findViewById(R.id.text_close_inner_parenthesis)
        val powerView: TextView = v.findViewById(R.id.text_power)
        val orderView: TextView = v.findViewById(R.id.text_order)
        val separatorLayout: LinearLayout = v.findViewById(R.id.line_separator)
        val unitLayout: LinearLayout = v.findViewById(R.id.unit_in_expression_layout)
        val fractionLayout: LinearLayout = v.findViewById(R.id.layout_fraction)
        val parenthesesLayout: LinearLayout = v.findViewById(R.id.layout_parentheses_and_power)

        val fractionUpRecycler: RecyclerView = v.findViewById(R.id.recycler_view_fraction_up)
        val fractionDownRecycler: RecyclerView = v.findViewById(R.id.recycler_view_fraction_down)

        /**
         * Stays empty until bindUnit assigns the unit uuid, and onClick forwards whatever value is
         * current.
         */
        var expressionId: String = ""
        var context: Context = context
            private set
        var highlighted = false

        /**
         * Both fraction recyclers are laid out horizontally so numerator and denominator units run
         * left to right. The click listener is set on the whole row view.
         */
        init {
            v.setOnClickListener(this)
            fractionUpRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            fractionDownRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }

        /**
         * Closing parentheses and powers exist only as children created in parenthesesLayout, so
         * they are reached by walking its children. percentageView and orderView are not recolored
         * here.
         */
        private fun applyTextColor(color: Int) {
            negationView.setTextColor(color)
            mainPartView.setTextColor(color)
            openParenthesisView.setTextColor(color)
            closeInnerParenthesisView.setTextColor(color)
            operatorView.setTextColor(color)
            separatorLayout.setBackgroundColor(color)
            parenthesesLayout.children.forEach {
                if (it is TextView) {
                    it.setTextColor(color)
                }
            }
        }

        /**
         * Picks between the one-argument setTextAppearance and the older overload that takes a
         * context. Which devices count as legacy is decided by DeviceCapabilities. powerView and
         * orderView keep their own appearance.
         */
        fun applyTextAppearance() {
            if (!DeviceCapabilities.isLegacyApi()) {
                mainPartView.setTextAppearance(R.style.TextViewExpressionFractionPart)
                negationView.setTextAppearance(R.style.TextViewExpressionFractionPart)
                operatorView.setTextAppearance(R.style.TextViewExpressionFractionPart)
                percentageView.setTextAppearance(R.style.TextViewExpressionFractionPart)
                openParenthesisView.setTextAppearance(R.style.TextViewExpressionFractionPart)
                closeParenthesisView.setTextAppearance(R.style.TextViewExpressionFractionPart)
                closeInnerParenthesisView.setTextAppearance(R.style.TextViewExpressionFractionPart)
            } else {
                mainPartView.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                negationView.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                operatorView.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                percentageView.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                openParenthesisView.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                closeParenthesisView.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
                closeInnerParenthesisView.setTextAppearance(context, R.style.TextViewExpressionFractionPart)
            }
        }

        override fun onClick(view: View) {
            clickListener.onExpressionClick(expressionId)
        }

        /**
         * Used for the selected top-level unit. applyLightTheme covers every other unit.
         */
        fun applyDarkTheme() {
            applyTextColor(ToastHelper.getExpressionTextColor(context))
        }

        fun applyLightTheme() {
            applyTextColor(ToastHelper.getExpHintTextColor(context))
        }
    }

    /**
     * Appends a new TextView to layout and borrows the LayoutParams object of a template view from
     * the row. It forces the new view visible, since the template may be hidden. From LOLLIPOP on,
     * the style goes through the defStyleRes constructor and the font is loaded separately. A
     * missing font is logged to Crashlytics and the view keeps its default typeface. Older devices
     * get the style through a ContextThemeWrapper and no font.
     */
    private fun createStyledTextView(
        context: Context,
        layout: LinearLayout,
        referenceView: TextView,
        styleId: Int,
        fontId: Int,
        fontName: String
    ): TextView {
        val view: TextView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view = TextView(context, null, 0, styleId)
            try {
                view.typeface = ResourcesCompat.getFont(context, fontId)
            } catch (e: Resources.NotFoundException) {
                FirebaseCrashlytics.getInstance().log("Font resource not found with id $fontId and name: $fontName")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else {
            view = TextView(ContextThemeWrapper(context, styleId))
        }
        view.layoutParams = referenceView.layoutParams
        view.visibility = View.VISIBLE
        layout.addView(view)
        return view
    }

    /**
     * itemCount counts both sides of the equals sign. For example, with 4 items and
     * calculationOrder 2, "2" appears only if AppState.isInterstitialShown is also true; otherwise
     * the badge is GONE.
     */
    private fun bindOrder(unit: FractionUnit, holder: ExpressionViewHolder) {
        // Show only if the calculation order is greater than 0 and there are more than 3 units
        val isOrderVisible = unit.calculationOrder > 0 && itemCount > 3
        if (isOrderVisible && AppState.isInterstitialShown) {
            holder.orderView.visibility = View.VISIBLE
            holder.orderView.text = unit.calculationOrder.toString()
        } else {
            holder.orderView.visibility = View.GONE
        }
    }

    /**
     * Pairs with the extra "(" that bindOpenParentheses adds under the same condition, so a unit
     * with a zero power and a nested fraction is wrapped in its own parentheses.
     */
    private fun bindInnerClose(unit: FractionUnit, holder: ExpressionViewHolder) {
        if (unit.hasZeroPower() && unit.hasNestedExpression()) {
            holder.closeInnerParenthesisView.visibility = View.VISIBLE
            holder.closeInnerParenthesisView.text = ")"
        } else {
            holder.closeInnerParenthesisView.visibility = View.GONE
        }
    }

    private fun bindNegation(unit: FractionUnit, holder: ExpressionViewHolder) {
        if (unit.isNegative) {
            holder.negationView.visibility = View.VISIBLE
            holder.negationView.text = "-"
        } else {
            holder.negationView.visibility = View.GONE
        }
    }

    /**
     * Builds one "(" per opened parenthesis. For example, openedParentheses 2 plus the zero-power
     * nested case gives "(((". An empty result hides the view.
     */
    private fun bindOpenParentheses(unit: FractionUnit, holder: ExpressionViewHolder) {
        val parenthesesString = StringBuilder("")
        for (i in 0 until unit.openedParentheses) {
            parenthesesString.append("(")
        }
        // Special case - use separate "(" for nested expressions
        if (unit.hasZeroPower() && unit.hasNestedExpression()) {
            parenthesesString.append("(")
        }
        if (StringUtils.isNotEmptyOrNull(parenthesesString.toString())) {
            holder.openParenthesisView.visibility = View.VISIBLE
            holder.openParenthesisView.text = parenthesesString.toString()
        } else {
            holder.openParenthesisView.visibility = View.GONE
        }
    }

    /**
     * index is the adapter position. Only the last left-of-equals unit shows "=", and this
     * replaces its own operation. For example, with two left units, position 1 shows "=", while
     * right-side positions are at least 2 and never match.
     */
    private fun bindOperator(index: Int, holder: ExpressionViewHolder, unit: FractionUnit) {
        if (expression.leftToEqualUnits.isNotEmpty() && (expression.leftToEqualUnits.size - 1 == index)) {
            holder.operatorView.visibility = View.VISIBLE
            holder.operatorView.text = "="
        } else {
            if (unit.operation == Operation.NONE) {
                holder.operatorView.visibility = View.GONE
            } else {
                holder.operatorView.visibility = View.VISIBLE
                holder.operatorView.text = unit.operation.symbol
            }
        }
    }

    /**
     * Shows "%" only for percentage units.
     */
    private fun bindPercentage(unit: FractionUnit, holder: ExpressionViewHolder) {
        if (unit.isPercentage) {
            holder.percentageView.visibility = View.VISIBLE
            holder.percentageView.text = "%"
        } else {
            holder.percentageView.visibility = View.GONE
        }
    }

    /**
     * Clears previously created views first, because holders are recycled and views would
     * otherwise pile up across binds. The output order is power 0, then for each closing
     * parenthesis i a ")" followed by power i if present. For example, closedParentheses 2 with
     * powers at 0 and 2 yields power0 ) ) power2.
     */
    private fun bindContent(unit: FractionUnit, holder: ExpressionViewHolder, isLegacyMode: Boolean) {
        holder.parenthesesLayout.removeAllViewsInLayout()
        holder.parenthesesLayout.visibility = View.GONE

        // Show base power
        if (unit.hasPower(0)) {
            holder.parenthesesLayout.visibility = View.VISIBLE
            val powerView = createStyledTextView(activity, holder.parenthesesLayout, holder.powerView, R.style.TextViewExpressionPower, R.font.lato, "lato")
            powerView.text = unit.getPower(0)
        }
        // Runs from 1 to closedParentheses inclusive, so zero closed parentheses adds nothing
        // here.
        for (i in 1 until unit.closedParentheses + 1) {
            holder.parenthesesLayout.visibility = View.VISIBLE
            // Legacy expressions draw ")" with the fraction-part style in lato. Others use the
            // parenthesis style in lato_light.
            val closeTextView = if (isLegacyMode) {
                createStyledTextView(activity, holder.parenthesesLayout, holder.closeParenthesisView, R.style.TextViewExpressionFractionPart, R.font.lato, "lato")
            } else {
                createStyledTextView(activity, holder.parenthesesLayout, holder.closeParenthesisView, R.style.TextViewExpressionParenthesis, R.font.lato_light, "lato_light")
            }
            closeTextView.text = ")"

            if (unit.hasPower(i)) {
                val powerView = createStyledTextView(activity, holder.parenthesesLayout, holder.powerView, R.style.TextViewExpressionPower, R.font.lato, "lato")
                powerView.text = unit.getPower(i)
            }
        }

        // Show last power or input focus
        if (unit.hasPower(unit.closedParentheses)) {
            // power showed
        } else {
            // The "□" placeholder marks the input spot of the selected unit in calculator mode. It
            // appears only when the AppState flag paired with this adapter's fractionPart is set:
            // MAIN with isAdsEnabled, UP with isRewardedEnabled, DOWN with isFullscreenAd.
            if (AppState.isCalculatorMode) {
                if (unit.isSelected) {
                    if (fractionPart == FractionPart.MAIN && AppState.isAdsEnabled ||
                        fractionPart == FractionPart.UP && AppState.isRewardedEnabled ||
                        fractionPart == FractionPart.DOWN && AppState.isFullscreenAd) {
                        holder.parenthesesLayout.visibility = View.VISIBLE
                        val powerView = createStyledTextView(activity, holder.parenthesesLayout, holder.powerView, R.style.TextViewExpressionPower, R.font.lato, "lato")
                        powerView.text = "□"
                    }
                }
            }
        }
    }

    /**
     * Positions below leftToEqualUnits.size read the left list, and the rest are offset into
     * units. For example, with left size 2, position 3 maps to units[1]. A position past itemCount
     * throws IndexOutOfBoundsException.
     */
    private fun getExpressionAt(position: Int): FractionUnit {
        return if (expression.leftToEqualUnits.isNotEmpty() && expression.leftToEqualUnits.size > position) {
            expression.leftToEqualUnits[position]
        } else {
            expression.units[position - expression.leftToEqualUnits.size]
        }
    }

    override fun getItemCount(): Int {
        return expression.units.size + expression.leftToEqualUnits.size
    }

    /**
     * isLeftPart uses the same boundary test as getExpressionAt, so both agree on which list the
     * unit came from.
     */
    fun bindUnit(holder: ExpressionViewHolder, position: Int) {
        val isLeftPart = expression.leftToEqualUnits.isNotEmpty() && expression.leftToEqualUnits.size > position
        val unit = getExpressionAt(position)

        if (expression.isLegacyMode) {
            holder.applyTextAppearance()
        }

        // Fresh child adapters are built on every bind, so nested fractions re-render from their
        // current expressions each time.
        if (unit.hasNestedExpression()) {
            holder.fractionLayout.visibility = View.VISIBLE
            val adapterUp = ExpressionAdapter(unit.upExpression, unit, isLeftPart, FractionPart.UP, activity)
            holder.fractionUpRecycler.adapter = adapterUp

            val adapterDown = ExpressionAdapter(unit.downExpression, unit, isLeftPart, FractionPart.DOWN, activity)
            holder.fractionDownRecycler.adapter = adapterDown
        } else {
            holder.fractionLayout.visibility = View.GONE
        }
        holder.expressionId = unit.uuid
        holder.highlighted = unit.isSelected

        bindNegation(unit, holder)

        // Main number
        var displayedValue: String = StringUtils.addGroupSeparators(unit.mainNumber, " ", ".")
        displayedValue = displayedValue.replace(".", ThemeHelper.getDecimalSeparator(holder.context))
        holder.mainPartView.text = displayedValue
        bindOperator(position, holder, unit)
        bindPercentage(unit, holder)
        bindOpenParentheses(unit, holder)
        bindInnerClose(unit, holder)
        bindContent(unit, holder, expression.isLegacyMode)

        // Cleared on each bind so a recycled holder does not keep an old background.
        holder.unitLayout.background = null
        // The dark colors apply only to a selected unit on the right of the equals sign, in an
        // adapter not flagged nested, whose parent unit is absent or selected. Every other unit,
        // including left-side units, gets the light colors.
        if (!isNested && !isLeftPart && unit.isSelected && (parentUnit == null || parentUnit.isSelected)) {
            holder.applyDarkTheme()
        } else {
            holder.applyLightTheme()
        }
        bindOrder(unit, holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExpressionViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.unit_in_expression, parent, false)
        // Selection happens in two steps: first the clicked unit within its own expression, then
        // the owning fraction unit within its parent expression. The activity is told the
        // outermost uuid known here: the parent's if one exists, otherwise the clicked id.
        val listener = object : ExpressionClickListener {
            override fun onExpressionClick(id: String) {
                val applicationContext = activity.applicationContext
                AdHelper.prepareAds(applicationContext)
                expression.selectByUuid(id)
                // Select fraction (mark as "activated")
                if (parentUnit != null) {
                    parentUnit.parentExpression.selectByUuid(parentUnit.uuid)
                }

                activity.onExpressionChanged(parentUnit?.uuid ?: id)
            }
        }
        return ExpressionViewHolder(activity, v, listener)
    }

    /**
     * The cast holds because onCreateViewHolder returns only ExpressionViewHolder instances.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindUnit(holder as ExpressionViewHolder, position)
    }
}
