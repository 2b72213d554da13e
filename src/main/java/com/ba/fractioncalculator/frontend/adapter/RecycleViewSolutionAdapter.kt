/*
 * Displays a vertical list of solution steps, one row per SolutionVO, where each row shows the
 * step's 1-based order and a horizontal inner list of that step's units. onCreateViewHolder
 * inflates solution_item, and the ViewHolder configures the inner list once. onBindViewHolder then
 * builds an ExpressionVO from the step's detailed units and gives it to a
 * RecycleViewSolutionItemAdapter. The step list and the activity are set at construction.
 */
package com.ba.fractioncalculator.frontend.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ba.fractioncalculator.MainFractionCalculatorActivity
import com.ba.fractioncalculator.R
import com.ba.fractioncalculator.service.vo.ExpressionVO
import com.ba.fractioncalculator.service.vo.SolutionVO
import com.ba.fractioncalculator.utils.UiUtils

class RecycleViewSolutionAdapter : RecyclerView.Adapter<RecycleViewSolutionAdapter.ViewHolder> {

    /**
     * Steps in display order; adapter positions index this list directly, so its size is the row
     * count.
     */
    private var solution: List<SolutionVO>
    private val mainFractionCalculatorActivity : MainFractionCalculatorActivity

    constructor(solution: List<SolutionVO>, mainFractionCalculatorActivity : MainFractionCalculatorActivity){
        this.solution = solution
        this.mainFractionCalculatorActivity = mainFractionCalculatorActivity
    }

    class ViewHolder(val context: Context, v: View) : RecyclerView.ViewHolder(v) {

        var solutionOrder : TextView
        val recyclerViewSolutionItem : RecyclerView


		/**
		 * Layout manager and animator are set once per holder, so each rebind only swaps the inner
		 * adapter.
		 */
		init {
            solutionOrder = v.findViewById(R.id.textViewSolutionOrder)

            recyclerViewSolutionItem = v.findViewById(R.id.recycler_view_solution_item)
            recyclerViewSolutionItem.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            recyclerViewSolutionItem.itemAnimator = DefaultItemAnimator()
        }
    }

    override fun getItemCount(): Int {
        return solution.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            val solutionStepVO = solution[position]
            // Position 0 is shown as "1:", position 1 as "2:".
            holder.solutionOrder.text = (position + 1).toString() + ":"

            // A new ExpressionVO on each bind keeps a recycled row from carrying over units from
            // the step it showed before.
            val tempExpression = ExpressionVO()
            tempExpression.units.addAll(solutionStepVO.getDetailedSolutionStepUnits(mainFractionCalculatorActivity.getApplicationContext()))

            holder.recyclerViewSolutionItem.adapter = RecycleViewSolutionItemAdapter(tempExpression, mainFractionCalculatorActivity, false)
        } catch (e: Exception) {
            UiUtils.displayShortErrorMessage(mainFractionCalculatorActivity.getApplicationContext(), R.string.msg_error_occured)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.solution_item, parent, false)
        // The holder gets the application context, not the parent's context, for building its
        // inner layout manager.
        return ViewHolder(mainFractionCalculatorActivity.getApplicationContext(), v)
    }
}
