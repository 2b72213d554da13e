/*
 * Shows each saved ExpressionVO as one history row. A row holds its own horizontal RecyclerView,
 * filled by a RecycleViewHistoryItemAdapter for that expression, and a select button. Pressing the
 * button passes the row's expression to the ExpressionListener, which the main activity answers by
 * restoring it for editing. The activity also tints the button with the theme colour.
 */
package com.ba.fractioncalculator.frontend.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ba.fractioncalculator.MainFractionCalculatorActivity
import com.ba.fractioncalculator.R
import com.ba.fractioncalculator.service.vo.ExpressionVO

class RecycleViewHistoryAdapter(
    private val previousExpressions: List<ExpressionVO>,
    private val activity: MainFractionCalculatorActivity,
    private val itemClickListener: ExpressionListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The layout manager and animator are set once per holder at creation. Only the inner adapter
     * and the click target change when the holder is rebound to another position.
     */
    class HistoryViewHolder(activity: MainFractionCalculatorActivity, v: View) : RecyclerView.ViewHolder(v) {
        val expressionsRecycler: RecyclerView = v.findViewById(R.id.recycler_view_history_item)
        private val selectButton: ImageButton = v.findViewById(R.id.btn_history_select)

        init {
            val drawable = selectButton.drawable
            activity.applyDrawableTint(drawable)
            expressionsRecycler.layoutManager = LinearLayoutManager(activity.applicationContext, RecyclerView.HORIZONTAL, false)
            expressionsRecycler.itemAnimator = DefaultItemAnimator()
        }

        /**
         * Replaces any earlier listener, so a recycled holder always selects the expression of its
         * current position.
         */
        fun setSelectListener(expression: ExpressionVO, clickListener: ExpressionListener) {
            selectButton.setOnClickListener { clickListener.onExpressionSelected(expression) }
        }
    }

    override fun getItemCount(): Int = previousExpressions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.history_item, parent, false)
        return HistoryViewHolder(activity, v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder makes only HistoryViewHolder instances,
        // whatever the viewType.
        bindItem(holder as HistoryViewHolder, position)
    }

    fun bindItem(holder: HistoryViewHolder, position: Int) {
        val expression = previousExpressions[position]
        holder.setSelectListener(expression, itemClickListener)

        // A new inner adapter is built on each bind, so the row always shows the expression at
        // this position.
        val adapter = RecycleViewHistoryItemAdapter(expression, activity)
        holder.expressionsRecycler.adapter = adapter
    }
}
