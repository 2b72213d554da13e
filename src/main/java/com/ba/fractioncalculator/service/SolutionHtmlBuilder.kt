/*
 * Builds one HTML string that shows a calculator expression with its final value and then a
 * breakdown of each solution step. buildSolutionHtml is the entry point: it writes a heading and
 * the full expression with its result, then one block per SolutionVO. Each step block passes a
 * single StringBuilder through a fixed chain of show helpers; each helper that applies appends one
 * intermediate form of the step followed by " = ", so the chain reads left to right and ends in
 * the step's result. Markup comes from the inherited open/close span helpers, and every main
 * number has "." swapped for the decimal separator from SettingsUtils.
 */
package com.ba.fractioncalculator.service

import android.content.Context

import com.ba.fractioncalculator.R
import com.ba.fractioncalculator.service.vo.ExpressionVO
import com.ba.fractioncalculator.service.vo.Operation
import com.ba.fractioncalculator.service.vo.SolutionVO
import com.ba.fractioncalculator.service.vo.UnitVO
import com.ba.fractioncalculator.settings.SettingsUtils

import java.math.BigInteger

/**
 * The private constructor blocks instances, so callers use only the companion's buildSolutionHtml.
 */
class SolutionHtmlBuilder private constructor() : HtmlBuilder() {
    companion object {
        /**
         * The "- " sign goes before the fraction span so it applies to the whole fraction; for
         * example ("3 • 2", "4 • 5", true) yields "- " then a fraction with "3 • 2" above "4 • 5".
         */
        private fun buildFraction(upPart: String, downPart: String, isNegative: Boolean): String {
            return ((if (isNegative) "- " else "") + openFracSpan() + openFracSup() + upPart +
                    closeSup() + openFracSub() + downPart + closeSub() + closeSpan())

        }

        /**
         * Writes each unit left of the equals sign, then the first unit of getUnits() as the
         * result. Every operator except Operation.NONE gets its calculationOrder as a superscript
         * such as "(2)", which matches the "(n)" order note at the start of a step block.
         */
        private fun buildMainExpressionWithResult(context: Context, expression: ExpressionVO): String {
            val resultContent = StringBuilder()

            resultContent.append(openExpressionSpan())

            // For each unit the order is: opening parentheses, sign, main number, optional
            // fraction, percent sign, closing parentheses, operator.
            for (unitVO in expression.getLeftToEqualUnits()) {

                // Each parenthesis gets its own main-number span; a count of zero adds nothing.
                for (i in 0 until unitVO.openedParenthesis) {
                    resultContent.append(openMainNumberSpan())
                    resultContent.append("(")
                    resultContent.append(closeSpan())
                }

                if (unitVO.isNegative()) {
                    resultContent.append("-")
                }

                val mainNumber = unitVO.mainNumber
                resultContent.append(openMainNumberSpan())
                // Main numbers carry "." internally and are shown with the separator chosen in the
                // settings.
                resultContent.append(mainNumber.replace(".", SettingsUtils.getDecimalSeparator(context)))
                resultContent.append(closeSpan())

                if (unitVO.hasFraction()) {
                    resultContent.append(openFracSpan())

                    resultContent.append(openFracSup())
                    // The code expects both readable fraction strings to be set whenever
                    // hasFraction() is true; a null here throws NullPointerException.
                    resultContent.append(unitVO.upExpressionVOToReadableString!!)
                    resultContent.append(closeSup())

                    resultContent.append(openFracSub())
                    resultContent.append(unitVO.downExpressionVOToReadableString!!)
                    resultContent.append(closeSub())

                    resultContent.append(closeSpan())
                }

                if (unitVO.isPercentage()) {
                    resultContent.append("%")
                }

                for (i in 0 until unitVO.closedParenthesis) {
                    resultContent.append(openMainNumberSpan())
                    resultContent.append(")")
                    resultContent.append(closeSpan())
                }
                resultContent.append(" ")

                resultContent.append(" ")
                resultContent.append(unitVO.operation.displayedSymbol)
                // A unit with Operation.NONE has no operator after it, so it gets a single space
                // and no order marker.
                if (unitVO.operation != Operation.NONE) {
                    resultContent.append(openTopSup())
                    resultContent.append("(")
                    resultContent.append(unitVO.calculationOrder)
                    resultContent.append(")")
                    resultContent.append(closeSup())
                } else {
                    resultContent.append(" ")
                }
            }
            resultContent.append(space())
            resultContent.append(" = ")
            resultContent.append(space())

            resultContent.append(openResultSpan())

            // Reads the result from index 0 of getUnits(); an empty unit list would throw
            // IndexOutOfBoundsException.
            val rawUnit = expression.getUnits()[0]
            if (rawUnit.isNegative) {
                resultContent.append("-")
            }

            resultContent.append(openMainNumberSpan())
            resultContent.append(rawUnit.getMainNumber().replace(".", SettingsUtils.getDecimalSeparator(context)))
            resultContent.append(closeSpan())

            if (rawUnit.hasFraction()) {
                resultContent.append(openFracSpan())

                resultContent.append(openFracSup())
                resultContent.append(rawUnit.upExpressionVOToReadableString!!)
                resultContent.append(closeSup())

                resultContent.append(openFracSub())
                resultContent.append(rawUnit.downExpressionVOToReadableString!!)
                resultContent.append(closeSub())

                resultContent.append(closeSpan())
            }
            // These two closeSpan calls close the result span opened above and then the expression
            // span opened at the start.
            resultContent.append(closeSpan())
            resultContent.append(closeSpan())

            return resultContent.toString()
        }

        /**
         * Writes one step as "(order) left op right = ..." followed by the optional intermediate
         * lines and the highlighted result unit. The whole step sits inside one expression span.
         */
        private fun buildSolutionExpression(context: Context, solutionVO: SolutionVO) : String {
            val solutionHtml = StringBuilder()

            solutionHtml.append(openExpressionSpan())
            solutionHtml.append(openNoteSpan())
            solutionHtml.append("(")
            solutionHtml.append(solutionVO.order)
            solutionHtml.append(")")
            solutionHtml.append(closeSpan())
            solutionHtml.append(space())
            solutionHtml.append(space())

            // Only the right operand shows its percent sign; the left unit is always built with
            // displayPercentage false.
            solutionHtml.append(buildUnit(context, solutionVO.leftUnit, false))
            solutionHtml.append(space())

            // The operator of a step is read from the left unit's operation. The !! throws if it
            // is null.
            solutionHtml.append(solutionVO.leftUnit.operation!!.displayedSymbol)
            solutionHtml.append(space())

            solutionHtml.append(buildUnit(context, solutionVO.rightUnit, true))
            solutionHtml.append(space())

            solutionHtml.append(" = ")
            solutionHtml.append(space())

            // Intermediate lines appear in this order: normalized operands, main part folded into
            // the fraction, percentage rewrite, joined fraction, temporary result, raw result,
            // then reduction by the gcd. Changing the order changes the displayed chain.
            showNormalizingUnitsIfNeeded(context, solutionVO, solutionHtml)
            includeMainPartInFractionIfNeeded(context, solutionVO, solutionHtml)
            showPercentageTransformationIfNeeded(context, solutionVO, solutionHtml)
            showJoiningFraction(solutionVO, solutionHtml)
            showTempResultIfNeeded(context, solutionVO, solutionHtml)
            showRawResultIfNeeded(context, solutionVO, solutionHtml)
            displayNormalizingWhenRawResultNotDisplayed(context, solutionVO, solutionHtml)

            solutionHtml.append(openResultSpan())
            // resultUnit must be non-null, because buildUnitIfUnitVOAvailable asserts it.
            solutionHtml.append(buildUnitIfUnitVOAvailable(context, solutionVO.resultUnit, false))
            solutionHtml.append(closeSpan())
            solutionHtml.append(space())
            solutionHtml.append(space())

            solutionHtml.append(closeSpan())

            return solutionHtml.toString()
        }

        /**
         * Renders the sign with spaces around it, then the main number, an optional fraction and
         * an optional percent sign. When reducedValue is given and the unit has a fraction, both
         * numerator and denominator get " •" followed by reducedValue in a strike span. For
         * example, readable strings "3" and "4" with reducedValue 2 show "3 • 2" over "4 • 2" with
         * both 2s struck out. If the unit has no fraction, reducedValue is ignored.
         */
        private fun buildUnit(context: Context, unitVO: UnitVO, displayPercentage: Boolean, reducedValue: BigInteger? = null): String {
            val unitHtml = StringBuilder()

            if (unitVO.isNegative) {
                unitHtml.append(space())
                unitHtml.append("-")
                unitHtml.append(space())
            }

            val mainNumber = unitVO.mainNumber
            unitHtml.append(openMainNumberSpan())
            unitHtml.append(mainNumber.replace(".", SettingsUtils.getDecimalSeparator(context)))
            unitHtml.append(closeSpan())

            if (unitVO.hasFraction()) {
                var dot = ""
                if (reducedValue != null) {
                    dot = " \u2022"
                }

                unitHtml.append(openFracSpan())

                unitHtml.append(openFracSup())
                unitHtml.append(unitVO.upExpressionVOToReadableString!!)
                unitHtml.append(dot)
                if (reducedValue != null) {
                    unitHtml.append(space())
                    unitHtml.append(openStrikeSpan())
                    unitHtml.append(reducedValue)
                    unitHtml.append(closeSpan())
                }
                unitHtml.append(closeSup())

                unitHtml.append(openFracSub())
                unitHtml.append(unitVO.downExpressionVOToReadableString!! + dot)
                if (reducedValue != null) {
                    unitHtml.append(space())
                    unitHtml.append(openStrikeSpan())
                    unitHtml.append(reducedValue)
                    unitHtml.append(closeSpan())
                }
                unitHtml.append(closeSub())

                unitHtml.append(closeSpan())
            }

            // The percent sign needs both conditions: the unit must be a percentage and the caller
            // must ask for it.
            if (unitVO.isPercentage() && displayPercentage) {
                unitHtml.append("%")
            }

            return unitHtml.toString()
        }

        /**
         * Requires a non-null unitVO: the !! turns null into a NullPointerException before
         * buildUnit runs.
         */
        private fun buildUnitIfUnitVOAvailable(context: Context, unitVO: UnitVO?, displayPercentage: Boolean, reducedValue: BigInteger? = null): String {
            return buildUnit(context, unitVO!!, displayPercentage, reducedValue)
        }

        /**
         * Shows the cancelled gcd only when the raw-result line is not shown. The gcd must exist,
         * and the left operand, a non-percentage right operand, or the result must have a
         * fraction. It uses rawResultUnit when present and otherwise resultUnit, and strikes
         * resultGcd through it. Because the conditions on displayRawResultUnit() are opposite, at
         * most one of this line and showRawResultIfNeeded appears in a step.
         */
        private fun displayNormalizingWhenRawResultNotDisplayed(context: Context, solutionVO: SolutionVO, htmlBuilder: StringBuilder) {
            if (!solutionVO.displayRawResultUnit() && solutionVO.resultGcd != null &&
                    (solutionVO.leftUnit.hasFraction() || (solutionVO.rightUnit.hasFraction() &&
                            !solutionVO.rightUnit.isPercentage) || solutionVO.resultUnit!!.hasFraction()) ) {
                htmlBuilder.append(buildUnitIfUnitVOAvailable(context, if (solutionVO.rawResultUnit == null) solutionVO.resultUnit else solutionVO.rawResultUnit, false, solutionVO.resultGcd))
                htmlBuilder.append(space())

                htmlBuilder.append(" = ")
                htmlBuilder.append(space())
            }
        }

        /**
         * Runs when either operand has a form with its main part folded into the fraction. Each
         * side shows its most processed form, and the operator still comes from the original left
         * unit.
         */
        private fun includeMainPartInFractionIfNeeded(context: Context, solutionVO: SolutionVO, htmlBuilder: StringBuilder) {
            if (solutionVO.leftUnitNormalizedWithMainPart != null || solutionVO.rightUnitNormalizedWithMainPart != null) {
                var leftUnit = solutionVO.leftUnit
                if (solutionVO.leftUnitNormalized != null) {
                    leftUnit = solutionVO.leftUnitNormalized!!
                }
                // The later assignment wins, so the main-part form takes precedence over the plain
                // normalized form, which takes precedence over the original unit.
                if (solutionVO.leftUnitNormalizedWithMainPart != null) {
                    leftUnit = solutionVO.leftUnitNormalizedWithMainPart!!
                }

                var rightUnit = solutionVO.rightUnit
                if (solutionVO.rightUnitNormalized != null) {
                    rightUnit = solutionVO.rightUnitNormalized!!
                }
                if (solutionVO.rightUnitNormalizedWithMainPart != null) {
                    rightUnit = solutionVO.rightUnitNormalizedWithMainPart!!
                }

                htmlBuilder.append(buildUnit(context, leftUnit, false))
                htmlBuilder.append(space())

                htmlBuilder.append(solutionVO.leftUnit.operation!!.displayedSymbol)
                htmlBuilder.append(space())

                htmlBuilder.append(buildUnit(context, rightUnit, true))
                htmlBuilder.append(space())

                htmlBuilder.append(" = ")
                htmlBuilder.append(space())
            }
        }

        /**
         * Runs only when both original operands have fractions, and writes the joined numerator
         * and denominator before any reduction. Operands are picked with the same precedence as in
         * includeMainPartInFractionIfNeeded. A percentage right operand is replaced by
         * percentageEqualUnit. If either pick is null, the method returns without appending
         * anything, not even " = ".
         */
        private fun showJoiningFraction(solutionVO: SolutionVO, htmlBuilder: StringBuilder) {
            if (solutionVO.leftUnit.hasFraction() && solutionVO.rightUnit.hasFraction()) {
                var leftUnit: UnitVO? = if (solutionVO.leftUnitNormalizedWithMainPart == null) {
                    if (solutionVO.leftUnitNormalized == null) solutionVO.leftUnit else solutionVO.leftUnitNormalized
                } else
                    solutionVO.leftUnitNormalizedWithMainPart

                var rightUnit: UnitVO? = if (solutionVO.rightUnit.isPercentage) {
                    solutionVO.percentageEqualUnit
                } else
                    if (solutionVO.rightUnitNormalizedWithMainPart == null) {
                        if (solutionVO.rightUnitNormalized == null) solutionVO.rightUnit else solutionVO.rightUnitNormalized
                    } else
                        solutionVO.rightUnitNormalizedWithMainPart

                if (leftUnit == null || rightUnit == null) {
                    return
                }

                // Multiplication multiplies straight across: 2/3 and 4/5 show "2 • 4" over "3 •
                // 5". The sign comes from the result unit because it is placed outside the
                // fraction.
                if (solutionVO.leftUnit.operation == Operation.MULTIPLY) {
                    val upPart = leftUnit.upFractionSingleValue + " \u2022 " + rightUnit.upFractionSingleValue
                    val bottomPart = leftUnit.downFractionSingleValue + " \u2022 " + rightUnit.downFractionSingleValue

                    htmlBuilder.append(buildFraction(upPart, bottomPart, solutionVO.resultUnit!!.isNegative))
                } else if (solutionVO.leftUnit.operation == Operation.DIVIDE) {
                    val upPart = leftUnit.upFractionSingleValue + " \u2022 " + rightUnit.downFractionSingleValue
                    val bottomPart = leftUnit.downFractionSingleValue + " \u2022 " + rightUnit.upFractionSingleValue

                    htmlBuilder.append(buildFraction(upPart, bottomPart, solutionVO.resultUnit!!.isNegative))
                } else if (solutionVO.leftUnit.operation == Operation.ADD) {
                    val resultUnit = if (solutionVO.tempResultUnit != null) solutionVO.tempResultUnit else solutionVO.rawResultUnit

                    val bottomPart = resultUnit!!.downFractionSingleValue
                    var bottomPartBigInteger = BigInteger(bottomPart)

                    // BigInteger.divide truncates toward zero and throws ArithmeticException when
                    // the operand's denominator is zero.
                    var leftMultiplier = bottomPartBigInteger.divide(leftUnit.downPartWithMainAsBigInteger)
                    var rightMultiplier = bottomPartBigInteger.divide(rightUnit.downPartWithMainAsBigInteger)

                    var upPart = ""
                    if (leftUnit.isNegative) {
                        upPart += "- "
                    }

                    // A multiplier of 1 is omitted, so 1/6 + 1/3 over 6 shows "1 + 2 • 1".
                    if (BigInteger.ONE != leftMultiplier) {
                        upPart += leftMultiplier.toString()
                        upPart += " \u2022 "
                    }

                    upPart += leftUnit.upFractionSingleValue.toString()

                    // A negative right operand turns the "+" into " - ", so its numerator is
                    // written without its own sign.
                    if (rightUnit.isNegative) {
                        upPart += " - "
                    } else {
                        upPart += " + "
                    }

                    if (BigInteger.ONE != rightMultiplier) {
                        upPart += rightMultiplier.toString()
                        upPart += " \u2022 "
                    }

                    upPart += rightUnit.upFractionSingleValue.toString()

                    // The sign is passed as false because any minus signs are already written
                    // inside the numerator.
                    htmlBuilder.append(buildFraction(upPart, resultUnit.downFractionSingleValue, false))

                } else if (solutionVO.leftUnit.operation == Operation.MINUS) {
                    // Subtraction builds the numerator the same way as addition but with the
                    // operator reversed: a negative right operand shows " + " and a positive one
                    // shows " - ".
                    val resultUnit = if (solutionVO.tempResultUnit != null) solutionVO.tempResultUnit else solutionVO.rawResultUnit

                    val bottomPart = resultUnit!!.downFractionSingleValue
                    var bottomPartBigInteger = BigInteger(bottomPart)

                    var leftMultiplier = bottomPartBigInteger.divide(leftUnit.downPartWithMainAsBigInteger)
                    var rightMultiplier = bottomPartBigInteger.divide(rightUnit.downPartWithMainAsBigInteger)

                    var upPart = ""
                    if (leftUnit.isNegative) {
                        upPart += "- "
                    }

                    if (BigInteger.ONE != leftMultiplier) {
                        upPart += leftMultiplier.toString()
                        upPart += " \u2022 "
                    }

                    upPart += leftUnit.upFractionSingleValue.toString()

                    if (rightUnit.isNegative) {
                        upPart += " + "
                    } else {
                        upPart += " - "
                    }

                    if (BigInteger.ONE != rightMultiplier) {
                        upPart += rightMultiplier.toString()
                        upPart += " \u2022 "
                    }

                    upPart += rightUnit.upFractionSingleValue.toString()

                    htmlBuilder.append(buildFraction(upPart, resultUnit.downFractionSingleValue, false))
                }

                htmlBuilder.append(space())
                htmlBuilder.append(" = ")
                htmlBuilder.append(space())
            }
        }

        /**
         * Runs when either operand was normalized. Each side shows its normalized form, or the
         * original unit if it has none, with its own gcd struck through. A null gcd shows the unit
         * with no strike mark.
         */
        private fun showNormalizingUnitsIfNeeded(context: Context, solutionVO: SolutionVO, htmlBuilder: StringBuilder) {
            if (solutionVO.leftUnitNormalized != null || solutionVO.rightUnitNormalized != null) {
                htmlBuilder.append(buildUnitIfUnitVOAvailable(context, if (solutionVO.leftUnitNormalized == null) solutionVO.leftUnit else solutionVO.leftUnitNormalized,
                        false, solutionVO.leftGcd))
                htmlBuilder.append(space())

                htmlBuilder.append(solutionVO.leftUnit.operation!!.displayedSymbol)
                htmlBuilder.append(space())

                htmlBuilder.append(buildUnitIfUnitVOAvailable(context, if (solutionVO.rightUnitNormalized == null) solutionVO.rightUnit else solutionVO.rightUnitNormalized,
                        true, solutionVO.rightGcd))
                htmlBuilder.append(space())

                htmlBuilder.append(" = ")
                htmlBuilder.append(space())
            }
        }

        /**
         * Runs when the right operand was a percentage turned into an equal unit. The left side
         * uses the same precedence as the other helpers, and the right side is percentageEqualUnit
         * with its percent display enabled.
         */
        private fun showPercentageTransformationIfNeeded(context: Context, solutionVO: SolutionVO, htmlBuilder: StringBuilder) {
            if (solutionVO.percentageEqualUnit != null) {
                var leftUnit = solutionVO.leftUnit

                if (solutionVO.leftUnitNormalized != null) {
                    leftUnit = solutionVO.leftUnitNormalized!!
                }
                if (solutionVO.leftUnitNormalizedWithMainPart != null) {
                    leftUnit = solutionVO.leftUnitNormalizedWithMainPart!!
                }

                htmlBuilder.append(buildUnit(context, leftUnit, false))
                htmlBuilder.append(space())

                htmlBuilder.append(solutionVO.leftUnit.operation!!.displayedSymbol)
                htmlBuilder.append(space())

                htmlBuilder.append(buildUnitIfUnitVOAvailable(context, solutionVO.percentageEqualUnit, true))
                htmlBuilder.append(space())

                htmlBuilder.append(" = ")
                htmlBuilder.append(space())
            }
        }

        /**
         * Shows the unreduced result with resultGcd struck through as the cancelled factor.
         * rawResultUnit must be non-null whenever displayRawResultUnit() is true.
         */
        private fun showRawResultIfNeeded(context: Context, solutionVO: SolutionVO, htmlBuilder: StringBuilder) {
            if (solutionVO.displayRawResultUnit()) {
                htmlBuilder.append(buildUnitIfUnitVOAvailable(context, solutionVO.rawResultUnit, false, solutionVO.resultGcd))
                htmlBuilder.append(space())

                htmlBuilder.append(" = ")
                htmlBuilder.append(space())
            }
        }

        /**
         * Shows the temporary result with no strike mark. tempResultUnit must be non-null whenever
         * displayTempResult() is true.
         */
        private fun showTempResultIfNeeded(context: Context, solutionVO: SolutionVO, htmlBuilder: StringBuilder) {
            if (solutionVO.displayTempResult()) {
                htmlBuilder.append(buildUnitIfUnitVOAvailable(context, solutionVO.tempResultUnit, false))
                htmlBuilder.append(space())

                htmlBuilder.append(" = ")
                htmlBuilder.append(space())
            }
        }

        /**
         * Public entry point. Writes the localized R.string.solution heading in an "info-text"
         * span, then the main expression with its result, then one step block per SolutionVO in
         * list order. An empty list leaves only the heading and the main expression, and a null
         * element throws NullPointerException.
         */
        fun buildSolutionHtml(fractionCalculatorService: FractionCalculatorService, context: Context): String {
            val solutionInHtmlFormat = StringBuilder()

            solutionInHtmlFormat.append(openSpan("info-text"))
            solutionInHtmlFormat.append(context.resources.getString(R.string.solution))
            solutionInHtmlFormat.append(closeSpan())

            solutionInHtmlFormat.append(buildMainExpressionWithResult(context, fractionCalculatorService.expression))

            for (solutionVO in fractionCalculatorService.solutionVOList) {
                solutionInHtmlFormat.append(buildSolutionExpression(context, solutionVO!!))
            }

            return solutionInHtmlFormat.toString()
        }
    }
}
