/*
 * Renders a list of evaluated expressions as one HTML string for the history view.
 * buildHistoryHtml writes a heading span with the localized history title, then appends one
 * fragment per expression from the private helper. The helper walks the units left of the equals
 * sign and then the result unit, using span helpers inherited from HtmlBuilder. Numbers are shown
 * with the decimal separator read from SettingsUtils, and the private constructor leaves the
 * companion as the only way in.
 */
package com.ba.fractioncalculator.service

import android.content.Context
import com.ba.fractioncalculator.R
import com.ba.fractioncalculator.service.vo.ExpressionVO
import com.ba.fractioncalculator.service.vo.UnitVO
import com.ba.fractioncalculator.settings.SettingsUtils

class HistoryHtmlBuilder private constructor() : HtmlBuilder() {

    companion object {

        /**
         * Wraps one expression in an expression span: each unit's parentheses, sign, number,
         * optional stacked fraction, percent sign and operator, then " = " and the result inside a
         * result span.
         */
        private fun buildMainExpressionWithResult(
                context: Context,
                expression: ExpressionVO): String {
            val mainExpressionBuilder = StringBuilder()
            mainExpressionBuilder.append(openExpressionSpan())
            for (unit in expression.leftToEqualUnits) {
                // Each opened parenthesis gets its own main-number span, so openedParenthesis = 2
                // emits two "(" spans before the number.
                for (i in 0 until unit.openedParenthesis) {
                    mainExpressionBuilder
                            .append(openMainNumberSpan())
                            .append("(")
                            .append(closeSpan())
                }
                // The minus sign sits outside the number span.
                if (unit.isNegative) {
                    mainExpressionBuilder.append("-")
                }
                val mainNumber = unit.mainNumber
                // The stored number uses "." and is rewritten with the configured separator, e.g.
                // "1.5" becomes "1,5" when the separator is ",".
                mainExpressionBuilder
                        .append(openMainNumberSpan())
                        .append(mainNumber.replace(".", SettingsUtils.getDecimalSeparator(context)))
                        .append(closeSpan())
                if (unit.hasFraction()) {
                    mainExpressionBuilder
                            .append(openFracSpan())
                            .append(openFracSup())
                            .append(unit.upExpressionVOToReadableString())
                            .append(closeSup())
                            .append(openFracSub())
                            .append(unit.downExpressionVOToReadableString())
                            .append(closeSub())
                            .append(closeSpan())
                }
                if (unit.isPercentage) {
                    mainExpressionBuilder.append("%")
                }
                for (i in 0 until unit.closedParenthesis) {
                    mainExpressionBuilder
                            .append(openMainNumberSpan())
                            .append(")")
                            .append(closeSpan())
                }
                // Every unit is followed by its operation symbol, padded with a space on each
                // side.
                mainExpressionBuilder.append(" ").append(unit.operation.displayedSymbol).append(" ")
            }
            mainExpressionBuilder
                    .append(space())
                    .append(" = ")
                    .append(space())
                    .append(openResultSpan())
            // The result is read from the first unit, so units must not be empty or this throws
            // IndexOutOfBoundsException.
            val result = expression.units[0]
            if (result.isNegative) {
                mainExpressionBuilder.append("-")
            }
            mainExpressionBuilder
                    .append(openMainNumberSpan())
                    .append(result.mainNumber.replace(".", SettingsUtils.getDecimalSeparator(context)))
                    .append(closeSpan())
            if (result.hasFraction()) {
                mainExpressionBuilder
                        .append(openFracSpan())
                        .append(openFracSup())
                        .append(result.upExpressionVOToReadableString())
                        .append(closeSup())
                        .append(openFracSub())
                        .append(result.downExpressionVOToReadableString())
                        .append(closeSub())
                        .append(closeSpan())
            }
            // The two closing spans end the result span and the expression span opened at the
            // start.
            return mainExpressionBuilder
                    .append(closeSpan())
                    .append(closeSpan())
                    .toString()
        }

        /**
         * Fragments are joined with no separator; an empty history yields only the heading span.
         */
        fun buildHistoryHtml(context: Context, history: List<ExpressionVO>): String {
            return StringBuilder()
                    .append(openSpan("info-text"))
                    .append(context.resources.getString(R.string.history))
                    .append(closeSpan())
                    .also { stringBuilder ->
                        history.forEach { expression ->
                            stringBuilder.append(buildMainExpressionWithResult(context, expression))
                        }
                    }.toString()

        }
    }
}
