/*
 * Shows the units of an expression as rows of a RecyclerView, one row per UnitVO, each inflated
 * from the unit layout. The ViewHolder looks up the row's eight TextViews once, so binding only
 * sets text. Each bind fills in the sign, the number parts, the operator, the percent sign and the
 * parentheses of the unit at that position. The adapter keeps the list given to its constructor,
 * so the row count follows that list.
 */
package com.ba.fractioncalculator.frontend.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ba.fractioncalculator.MainFractionCalculatorActivity;
import com.ba.fractioncalculator.R;
import com.ba.fractioncalculator.service.vo.UnitVO;
import com.ba.fractioncalculator.settings.SettingsUtils;

import java.util.List;

/**
 * the adapter displaying the units of an expression
 */
public class RecicleViewExpressionAdapter extends RecyclerView.Adapter<RecicleViewExpressionAdapter.ViewHolder> {

    /**
     * the ViewHolder associated with this expression ;
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewNegation;
        public TextView textViewMainPart;
        public TextView textViewUpFractionPart;
        public TextView textViewDownFractionPart;
        public TextView textViewOperator;
        public TextView textViewPercentage;
        public TextView textViewOpenParenthesis;
        public TextView textViewCloseParenthesis;

        public ViewHolder(View v) {
            super(v);
            // The lookups run once per inflated row, and each cast expects the matching view in
            // the unit layout to be a TextView.
            textViewNegation = (TextView) v.findViewById(R.id.text_negation);
            textViewMainPart = (TextView) v.findViewById(R.id.text_main_part);
            textViewUpFractionPart = (TextView) v.findViewById(R.id.text_up_part);
            textViewDownFractionPart = (TextView) v.findViewById(R.id.text_down_part);
            textViewOperator = (TextView) v.findViewById(R.id.text_operator);
            textViewPercentage = (TextView) v.findViewById(R.id.text_percentage);
            textViewOpenParenthesis = (TextView) v.findViewById(R.id.text_open_parenthesis);
            textViewCloseParenthesis = (TextView) v.findViewById(R.id.text_close_parenthesis);
        }
    }

    /**
     * the list of displayed units
     */
    private List<UnitVO> units;

    /**
     * The list is kept by reference, so any change to it shows only after the adapter is notified.
     */
    public RecicleViewExpressionAdapter(List<UnitVO> units) {
        this.units = units;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The attachToRoot argument is false because RecyclerView adds the row to the parent
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UnitVO unit = units.get(position);

        int openedParenthesis = unit.getOpenedParenthesis();
        int closedParenthesis = unit.getClosedParenthesis();

        // display unit data in the view holder

        if (unit.isNegative()) {
            holder.textViewNegation.setText("-");
        } else {
            // Rows are recycled, so fields with no value get an empty string to clear what an
            // earlier unit left there.
            holder.textViewNegation.setText("");
        }

        // The separator is read from settings on every bind, so a change shows once rows are bound
        // again; for example, "3.5" with a "," separator displays "3,5".
        holder.textViewMainPart.setText(unit.getMainNumber().replace(".",
                SettingsUtils.getInstance().getDecimalSeparator(MainFractionCalculatorActivity.theActivity)));
        holder.textViewUpFractionPart.setText(unit.getUpFractionNumber());
        holder.textViewDownFractionPart.setText(unit.getDownFractionNumber());
        holder.textViewOperator.setText(unit.getOperation().getDisplayedSymbol());

        if (unit.isPercentage()) {
            holder.textViewPercentage.setText("%");
        } else {
            holder.textViewPercentage.setText("");
        }

        String openParenthesisForHTML = "";
        // A count of 2 gives "((", and a count of zero gives an empty string, which clears the
        // view.
        for (int i = 0; i < openedParenthesis; i++)
            openParenthesisForHTML += "(";
        holder.textViewOpenParenthesis.setText(openParenthesisForHTML);

        String closeParenthesisForHTML = "";
        // Same as the opening run, using ")"; a count of 3 gives ")))".
        for (int i = 0; i < closedParenthesis; i++)
            closeParenthesisForHTML += ")";
        holder.textViewCloseParenthesis.setText(closeParenthesisForHTML);
    }

    // Return the size of your data set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Read from the shared list on each call, so it stays in step with additions and removals.
        return units.size();
    }
}
