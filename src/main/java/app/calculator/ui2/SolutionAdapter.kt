/*
 * Shows a numbered list of solution steps, one row per ExpressionSteps entry. Each row holds an
 * order label and a horizontal nested RecyclerView whose adapter is rebuilt on every bind from the
 * units the step computes. The view holder sets up the nested list's layout once, so binding only
 * has to replace its label and adapter. If building a row fails, the error is sent to Crashlytics
 * along with the calculator's current expression, and a toast is shown instead of crashing.
 */
package app.calculator.ui2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import calc2.Expression
import calc2.ExpressionSteps
import com.ba.fractioncalculator.MainFractionCalculatorActivity
import com.ba.fractioncalculator.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.util.ToastHelper

class SolutionAdapter(
    private var solution: List<ExpressionSteps>,
    private val mainFractionCalculatorActivity: MainFractionCalculatorActivity
) : RecyclerView.Adapter<SolutionAdapter.SolutionViewHolder>() {

    /**
     * Labels are one-based, so position 0 shows "1:". A fresh Expression and adapter are created
     * on each bind, so a recycled holder never keeps the previous step's units.
     */
    fun bindSolution(holder: SolutionViewHolder, position: Int) {

        try {
            val solutionStep = solution[position]
            holder.orderView.setText((position + 1).toString() + ":")
            val expression = Expression()
            expression.units.addAll(solutionStep.computeSteps(mainFractionCalculatorActivity.applicationContext))
            val adapter = SolutionExpressionAdapter2(
                expression,
                mainFractionCalculatorActivity,
                false
            )
            holder.solutionRecycler.adapter = adapter
        } catch (e: Exception) {
            var currentExpression: Expression? = mainFractionCalculatorActivity.activeService.findCurrentExpression()
            if (currentExpression == null) {
                currentExpression = mainFractionCalculatorActivity.activeService.getCurrentExpression()
            }
            FirebaseCrashlytics.getInstance()
                .log("Failed to display solution due to " + e.message + ". Expression :" + currentExpression.toPlainString())
            FirebaseCrashlytics.getInstance().recordException(e)
            ToastHelper.showError(mainFractionCalculatorActivity.applicationContext, R.string.msg_error_occured)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SolutionViewHolder {
        val itemLayoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.solution_item, parent, false)

        // The holder receives the application context rather than the parent's context, and only
        // uses it to build the nested list's layout manager.
        return SolutionViewHolder(mainFractionCalculatorActivity.applicationContext, itemLayoutView)
    }

    override fun getItemCount(): Int {
        return solution.size
    }

    override fun onBindViewHolder(holder: SolutionViewHolder, position: Int) {
        bindSolution(holder, position)
    }

    /**
     * The horizontal layout manager and item animator are attached once per holder, so later binds
     * only replace the label text and the adapter.
     */
    class SolutionViewHolder(private val context: Context, v: View) : RecyclerView.ViewHolder(v) {
        val orderView: TextView
        val solutionRecycler: RecyclerView

        init {
            orderView = v.findViewById(R.id.textViewSolutionOrder)
            solutionRecycler = v.findViewById(R.id.recycler_view_solution_item)
            solutionRecycler.setLayoutManager(
                LinearLayoutManager(
                    context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
            )
            solutionRecycler.setItemAnimator(DefaultItemAnimator())
        }
    }
}
