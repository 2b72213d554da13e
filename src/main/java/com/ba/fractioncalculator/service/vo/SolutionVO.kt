/*
 * Collects the operands, intermediate forms and result of a two-operand fraction calculation and
 * turns them, on first request, into an ordered list of UnitVO display steps. Callers fill the
 * public fields and call setResult, which must happen before getDetailedSolutionStepUnits because
 * resultUnit is lateinit. Building first prepares each operand into private fields, reducing it by
 * its gcd, turning a quotient into a whole number, or rewriting a mixed number as an improper
 * fraction. A fixed sequence of add methods then appends steps, each one reading what preparation
 * stored. The operator between the operands is read from leftUnit.operation, and several steps
 * clear operation on shared objects in place before adding them.
 */
package com.ba.fractioncalculator.service.vo

import android.content.Context
import com.ba.fractioncalculator.exception.FractionNotCompletedException
import com.ba.fractioncalculator.settings.SettingsUtils
import com.ba.fractioncalculator.utils.StringUtils
import java.math.BigInteger

/**
 * The step list holds references to the same UnitVO objects kept in the fields, so an in-place
 * change to one of those objects also shows in a list already returned.
 */
class SolutionVO {
    /**
     * Shown as a step only when displayTempResult allows it; its denominator is also the common
     * denominator when fractions with unlike denominators are joined, with rawResultUnit as the
     * fallback.
     */
    var tempResultUnit: UnitVO? = null
    /**
     * When true, the right operand is not prepared or shown, and no raw result step is added.
     */
    var onlyLeftUnit: Boolean = false

    /**
     * Optional expanded forms of the operands; if either is set, a pair of leading steps is added,
     * with leftUnit or rightUnit standing in for a missing side.
     */
    var longLeftUnit: UnitVO? = null
    var longRightUnit: UnitVO? = null
    /**
     * Copy of the unit passed to setResult, taken before its main part is extracted and its first
     * power removed.
     */
    private var rawResultUnit: UnitVO? = null
    /**
     * Equivalent of a percentage right operand; it replaces the right side when fractions are
     * joined, and its operation is cleared in place when it is shown.
     */
    var percentageEqualUnit: UnitVO? = null
    /**
     * Assigned only by setResult; any read before that throws
     * UninitializedPropertyAccessException, and building the steps reads it.
     */
    private lateinit var resultUnit: UnitVO

    /**
     * Improper-fraction forms of mixed operands: the main number is cleared and the numerator is
     * set to the numerator with the main part folded in. When present, they take priority over the
     * reduced and original units in later steps.
     */
    private var leftUnitWithMainPartInFraction: UnitVO? = null
    private var rightUnitWithMainPartInFraction: UnitVO? = null

    /**
     * Operands reduced by their gcd or turned into a whole number; null when no reduction applies,
     * which suppresses the normalizing step for that side.
     */
    private var leftUnitNormalized: UnitVO? = null
    private var rightUnitNormalized: UnitVO? = null

    /**
     * Operands start as empty units, so rightUnit is non-null even when onlyLeftUnit is true and
     * it is never filled.
     */
    var leftUnit = UnitVO(ExpressionVO())
    var rightUnit = UnitVO(ExpressionVO())

    /**
     * Factors cancelled from each operand, shown struck through; null when the gcd is one or when
     * the operand became a whole number.
     */
    private var leftGcd: BigInteger? = null
    private var rightGcd: BigInteger? = null
    /**
     * Set by the caller; when non-null, the raw and normalizing result steps show it as a
     * struck-through factor in both numerator and denominator.
     */
    var resultGcd: BigInteger? = null

    /**
     * Cached output that is never cleared; one build always adds at least leftUnit, so the steps
     * are built at most once per instance.
     */
    private val detailedSolutionSteps: MutableList<UnitVO> = ArrayList()

    /**
     * True when the result is a fraction with a main number and a denominator other than one while
     * both operands are fractions; otherwise true exactly when one operand is a fraction and the
     * other is not.
     */
    private fun displayRawResultUnit(): Boolean {
        if (resultUnit.isFraction()) {
            if (StringUtils.isNotEmpty(resultUnit.mainNumber)
                && resultUnit.getDownPartWithMainAsBigInteger() != BigInteger.ONE
                && leftUnit.isFraction()
                && rightUnit.isFraction()) {
                return true
            }
        }

        return leftUnit.isFraction() != rightUnit.isFraction()
    }

    /**
     * True only when a temp result exists, at least one of result, left and right is a fraction,
     * and the right operand is not a percentage.
     */
    private fun displayTempResult(): Boolean {
        if (tempResultUnit != null
            && (resultUnit.isFraction() || leftUnit.isFraction() || rightUnit.isFraction())
            && !rightUnit.isPercentage
        ) {
            return true
        }

        return false
    }

    /**
     * Builds the steps on the first call and returns the same mutable list on every later call.
     */
    @Throws(FractionNotCompletedException::class)
    fun getDetailedSolutionStepUnits(context: Context): List<UnitVO> {
        if (detailedSolutionSteps.size == 0) {
            buildDetailedSolutionSteps(context)
        }

        return detailedSolutionSteps
    }

    /**
     * Changes leftUnit in place (its main part is extracted unless it is original, and fraction
     * powers are removed) and fills the left reduced, improper and gcd fields. It runs before
     * prepareRightUnit, so the right unit compared here has not yet been through its own
     * preparation.
     */
    private fun prepareLeftUnit() {
        if (!leftUnit.isOriginal) {
            leftUnit.extractMainPart()
        }

        if (leftUnit.isFraction()) {
            leftUnit.removeFractionPowers()
            // if denominators are equals - do not normalize
            if (leftUnit.getDownPartWithMainAsBigInteger() == rightUnit.getDownPartWithMainAsBigInteger()
                && (!(leftUnit.calculatedAsInteger() && rightUnit.calculatedAsInteger()))) {

                // With equal denominators, unless both operands calculate as integers, reduction
                // is skipped so both sides keep the shared denominator for joining; only the
                // improper form of a mixed number is recorded.
                if (leftUnit.hasMainPart()) {
                    leftUnitWithMainPartInFraction = leftUnit.clone()
                    leftUnitWithMainPartInFraction!!.mainNumber = ""
                    leftUnitWithMainPartInFraction!!.setUpExpressionSingleValue(leftUnit.getUpPartWithMainAsBigInteger().toString())
                }

                return
            }

            // When calculatedAsInteger holds, the reduced copy becomes the quotient of numerator
            // and denominator, e.g. 6/3 gives main number 2 with the fraction part cleared; no gcd
            // is stored, so no struck factor is shown.
            if (leftUnit.calculatedAsInteger()) {
                leftUnitNormalized = leftUnit.clone()
                leftUnitNormalized!!.normalizeFractionNegatives()
                val wholeNumber = leftUnit.getUpPartWithMainAsBigInteger().divide(leftUnit.getDownPartWithMainAsBigInteger())
                leftUnitNormalized!!.mainNumber = wholeNumber.toString()
                leftUnitNormalized!!.clearFractionPart()
            } else {
                // The gcd is taken between the numerator without its main part and the
                // denominator, e.g. 4/6 gives gcd 2 and a reduced copy of 2/3.
                val gcd = leftUnit.getUpFractionSingleValueAsBigInteger().gcd(leftUnit.getDownPartWithMainAsBigInteger())
                leftGcd = gcd

                leftUnitNormalized = leftUnit.clone()
                leftUnitNormalized!!.normalizeFractionNegatives()

                if (BigInteger.ONE != gcd) {
                    leftUnitNormalized!!.setUpExpressionSingleValue(BigInteger(leftUnit.getUpFractionSingleValue()).divide(gcd).toString())
                    leftUnitNormalized!!.setDownExpressionSingleValue(leftUnit.getDownFractionSingleValueAsBigInteger().divide(gcd).toString())
                }

                // The improper form is built from the reduced copy, so it carries the reduced
                // denominator.
                if (StringUtils.isNotEmpty(leftUnitNormalized!!.mainNumber)) {
                    leftUnitWithMainPartInFraction = leftUnitNormalized!!.clone()
                    leftUnitWithMainPartInFraction!!.mainNumber = ""
                    leftUnitWithMainPartInFraction!!.setUpExpressionSingleValue(leftUnitNormalized!!.getUpPartWithMainAsBigInteger().toString())
                }

                // A gcd of one means nothing was reduced: dropping both fields keeps the
                // normalizing and joining steps on the unreduced unit, while any improper form
                // built above is kept.
                if (BigInteger.ONE == leftGcd) {
                    leftUnitNormalized = null
                    leftGcd = null // to avoid additional step
                }
            }
        }
    }

    /**
     * Mirrors prepareLeftUnit for the right operand with two differences: the whole-number case is
     * chosen by a zero remainder of the numerator (main part included) over the denominator, and
     * the reduced values are always written, even when the gcd is one.
     */
    private fun prepareRightUnit() {
        if (!rightUnit.isOriginal) {
            rightUnit.extractMainPart()
        }

        if (rightUnit.isFraction()) {
            rightUnit.removeFractionPowers()
            // if denominators are equal - do not normalize
            if (leftUnit.getDownPartWithMainAsBigInteger() == rightUnit.getDownPartWithMainAsBigInteger()
                && (!(leftUnit.calculatedAsInteger() && rightUnit.calculatedAsInteger()))) {

                if (rightUnit.hasMainPart()) {
                    rightUnitWithMainPartInFraction = rightUnit.clone()
                    rightUnitWithMainPartInFraction!!.mainNumber = ""
                    rightUnitWithMainPartInFraction!!.setUpExpressionSingleValue(rightUnit.getUpPartWithMainAsBigInteger().toString())
                }

                return
            }

            // E.g. 9/3 leaves remainder 0 and becomes main number 3.
            if (BigInteger.ZERO == rightUnit.getUpPartWithMainAsBigInteger().remainder(rightUnit.getDownPartWithMainAsBigInteger())) {
                rightUnitNormalized = rightUnit.clone()
                rightUnitNormalized!!.normalizeFractionNegatives()
                val wholeNumber = rightUnit.getUpPartWithMainAsBigInteger().divide(rightUnit.getDownPartWithMainAsBigInteger())
                rightUnitNormalized!!.mainNumber = wholeNumber.toString()
                rightUnitNormalized!!.clearFractionPart()
            } else {
                val gcd = rightUnit.getUpFractionSingleValueAsBigInteger().gcd(rightUnit.getDownPartWithMainAsBigInteger())
                rightGcd = gcd

                rightUnitNormalized = rightUnit.clone()
                rightUnitNormalized!!.normalizeFractionNegatives()
                // Dividing by a gcd of one leaves both values unchanged, and the copy is then
                // dropped below.
                rightUnitNormalized!!.setUpExpressionSingleValue(rightUnit.getUpFractionSingleValueAsBigInteger().divide(gcd).toString())
                rightUnitNormalized!!.setDownExpressionSingleValue(rightUnit.getDownPartWithMainAsBigInteger().divide(gcd).toString())

                if (StringUtils.isNotEmpty(rightUnitNormalized!!.mainNumber)) {
                    rightUnitWithMainPartInFraction = rightUnitNormalized!!.clone()
                    rightUnitWithMainPartInFraction!!.mainNumber = ""
                    rightUnitWithMainPartInFraction!!.setUpExpressionSingleValue(rightUnitNormalized!!.getUpPartWithMainAsBigInteger().toString())
                }

                if (BigInteger.ONE == rightGcd) {
                    rightUnitNormalized = null
                    rightGcd = null // to avoid additional step
                }
            }
        }
    }

    /**
     * Appends steps in a fixed order. Each add method decides for itself whether it contributes,
     * so the order of the calls here is the order on screen.
     */
    @Throws(FractionNotCompletedException::class)
    private fun buildDetailedSolutionSteps(context: Context) {
        // Preparation has to come first because every add method reads the reduced, improper and
        // gcd fields it fills.
        prepareLeftUnit()
        if (!onlyLeftUnit) {
            prepareRightUnit()
        }

        addLongLeftAndRightUnits()

        addLeftAndRightUnits()

        addNormalizingUnits()

        // TEMPLATE ((W+N1/5)+(W+N2/5)
        addMainPartInFraction()

        // TEMPLATE ((W+0.2)+(N+0.6)
        addPercentageTransformation()

        // TEMPLATE (W-N1)/5 + (W’+N2)/5
        addJoiningFractions()

        // temp result
        val addTemplateForTempResult = addTempResult()

        // raw result
        val addRawResult = addRawResult()

        val addNormalizingWhenRawResultNotAvailable = addNormalizingWhenRawResultNotAvailable()

        // The final result is appended when mixed results are enabled, when it is not a fraction,
        // when neither a temp nor a raw result step was added, or when the normalizing step was
        // added; otherwise the last temp or raw step stands as the answer.
        val mixedResult = SettingsUtils.isMixedResult(context)
        if (mixedResult
            || !resultUnit.isFraction()
            || (!addTemplateForTempResult && !addRawResult)
            || addNormalizingWhenRawResultNotAvailable) {
            detailedSolutionSteps.add(resultUnit) // result
        }
    }

    /**
     * Shows the result with its gcd as a struck factor when the raw result step is not displayed.
     * Given the first clause of the inner condition, it applies whenever the result is a fraction
     * and the right operand is not a percentage. It works on rawResultUnit if that is set,
     * otherwise on resultUnit.
     */
    @Throws(FractionNotCompletedException::class)
    private fun addNormalizingWhenRawResultNotAvailable(): Boolean {

        if (!displayRawResultUnit() && resultGcd != null) {
            // in case there is result Unit is fraction (not mixed!) && right unit is not percentage
            if ((resultUnit.isFraction() && !rightUnit.isPercentage)
                // && and left unit or right unit is fraction && right unit is not percentage
                && ((leftUnit.isFraction() || (rightUnit.isFraction() && !rightUnit.isPercentage))
                || (resultUnit.isFraction()))) {

                val finalResult = rawResultUnit?.clone() ?: resultUnit.clone()
                finalResult.removeAllPowers() // WARNING! this must be performed ON A COPY of existing fraction!
                finalResult.operation = Operation.NONE
                if (resultGcd != null) {
                    // The factor is appended after a dot-multiply in both numerator and
                    // denominator, e.g. a gcd of 3 shows as a struck 3 on both, marking it as
                    // cancelled.
                    finalResult.getOrCreateUpExpressionVO().setOperation(Operation.MULTIPLY_DOT)
                    finalResult.getOrCreateUpExpressionVO().appendMainDigit(StringUtils.strikethrough(resultGcd.toString()))
                    finalResult.getOrCreateDownExpressionVO().setOperation(Operation.MULTIPLY_DOT)
                    finalResult.getOrCreateDownExpressionVO().appendMainDigit(StringUtils.strikethrough(resultGcd.toString()))
                }
                detailedSolutionSteps.add(finalResult)

                return true
            }
        }

        return false
    }

    /**
     * Adds the unreduced result, with any struck gcd factor, when there is a right operand,
     * displayRawResultUnit holds and the right operand is not a percentage; rawResultUnit is
     * non-null here only after setResult has run.
     */
    @Throws(FractionNotCompletedException::class)
    private fun addRawResult(): Boolean {
        // raw result
        if (!onlyLeftUnit
                 // avoid double display: example: 9/5 - 1/3
            && (displayRawResultUnit() && !rightUnit.isPercentage)) {

            val finalResult = rawResultUnit!!.clone()
            finalResult.removeAllPowers()
            finalResult.operation = Operation.NONE
            if (resultGcd != null) {
                finalResult.getOrCreateUpExpressionVO().setOperation(Operation.MULTIPLY_DOT)
                finalResult.getOrCreateUpExpressionVO().appendMainDigit(StringUtils.strikethrough(resultGcd.toString()))
                finalResult.getOrCreateDownExpressionVO().setOperation(Operation.MULTIPLY_DOT)
                finalResult.getOrCreateDownExpressionVO().appendMainDigit(StringUtils.strikethrough(resultGcd.toString()))
            }
            detailedSolutionSteps.add(finalResult)

            return true
        }

        return false
    }

    private fun addTempResult(): Boolean {
        // temp result
        if (displayTempResult()) {
            // The temp result object itself is added, not a copy, so clearing its operation also
            // changes the field.
            tempResultUnit!!.operation = Operation.NONE
            detailedSolutionSteps.add(tempResultUnit!!)

            return true
        }

        return false
    }

    /**
     * Adds two steps only when at least one long form exists; the missing side falls back to the
     * plain operand.
     */
    private fun addLongLeftAndRightUnits() {
        if (longLeftUnit != null || longRightUnit != null) {
            if (longLeftUnit != null) {
                detailedSolutionSteps.add(longLeftUnit!!)
            } else {
                detailedSolutionSteps.add(leftUnit)
            }

            if (longRightUnit != null) {
                // The operation is cleared in place, so no operator shows on the right side.
                longRightUnit!!.operation = Operation.NONE
                detailedSolutionSteps.add(longRightUnit!!)
            } else {
                detailedSolutionSteps.add(rightUnit)
            }
        }
    }

    /**
     * Combines both operands into a single fraction step: products for multiply and divide, and a
     * sum or difference of numerators over a common denominator for add and minus. It is skipped
     * when the reduced form of either operand became a whole number.
     */
    @Throws(FractionNotCompletedException::class)
    private fun addJoiningFractions() {
        if (leftUnit.isFraction() && rightUnit.isFraction()
            // do not add any new steps for normalize of left or right
            && (leftUnitNormalized == null || leftUnitNormalized!!.isFraction())
            && (rightUnitNormalized == null || rightUnitNormalized!!.isFraction())) {
            val joinedFraction = UnitVO(ExpressionVO())

            // Each side is chosen in this order: improper form, then reduced form, then original.
            // A percentage right operand is replaced by its equivalent, and when that equivalent
            // is null no step is added.
            val leftStepUnit = leftUnitWithMainPartInFraction ?: leftUnitNormalized ?: leftUnit
            var rightStepUnit: UnitVO?
            if (rightUnit.isPercentage) {
                rightStepUnit = percentageEqualUnit
            } else {
                rightStepUnit = rightUnitWithMainPartInFraction ?: rightUnitNormalized ?: rightUnit
            }

            if (leftStepUnit != null && rightStepUnit != null) {
                // E.g. 2/3 × 4/5 shows as (2 × 4)/(3 × 5), with the sign taken from the result.
                if (leftUnit.operation == Operation.MULTIPLY) {
                    // left upper
                    joinedFraction.appendUpFractionDigit(leftStepUnit.getUpFractionSingleValue()) // unit upper
                    joinedFraction.getOrCreateUpExpressionVO().setOperation(Operation.MULTIPLY)
                    // right upper
                    joinedFraction.appendUpFractionDigit(rightStepUnit.getUpFractionSingleValue()) // other unit upper
                    // left down
                    joinedFraction.appendDownFractionDigit(leftStepUnit.getDownFractionSingleValue()) // unit down
                    joinedFraction.getOrCreateDownExpressionVO().setOperation(Operation.MULTIPLY)
                    // right down
                    joinedFraction.appendDownFractionDigit(rightStepUnit.getDownFractionSingleValue()) // other unit down
                    joinedFraction.isNegative = resultUnit.isNegative
                } else if (leftUnit.operation == Operation.DIVIDE) {
                    // left upper
                    joinedFraction.appendUpFractionDigit(leftStepUnit.getUpFractionSingleValue()) // unit upper
                    // Division multiplies by the reciprocal, so 2/3 ÷ 4/5 shows as (2 × 5)/(3 ×
                    // 4).
                    joinedFraction.getOrCreateUpExpressionVO().setOperation(Operation.MULTIPLY)
                    // right upper
                    joinedFraction.appendUpFractionDigit(rightStepUnit.getDownFractionSingleValue()) // other unit upper
                    // left down
                    joinedFraction.appendDownFractionDigit(leftStepUnit.getDownFractionSingleValue()) // unit down
                    joinedFraction.getOrCreateDownExpressionVO().setOperation(Operation.MULTIPLY)
                    // right down
                    joinedFraction.appendDownFractionDigit(rightStepUnit.getUpFractionSingleValue()) // other unit down
                    joinedFraction.isNegative = resultUnit.isNegative
                } else if (leftUnit.operation == Operation.ADD || leftUnit.operation == Operation.MINUS) {
                    // Denominators are compared on the original operands. When they match, the
                    // numerators with main parts folded in are combined over the left denominator,
                    // e.g. 8/12 - 2/12 shows as (8 - 2)/12.
                    if (leftUnit.getDownPartWithMainAsBigInteger() == rightUnit.getDownPartWithMainAsBigInteger()) {
                        // example: 8/12 - 2/12
                        // joined
                        joinedFraction.appendUpFractionDigit(leftUnit.getUpPartWithMainAsBigInteger().toString()) // left unit part
                        joinedFraction.getOrCreateUpExpressionVO().getCurrentUnit().isNegative = leftUnit.isNegative
                        // actual operation is MINUS ONLY if right unit is negative && left operation is ADD OR left is positive && right operation is MINUS

                        // combined and reduced logic
                        val leftOperationIsAdd = leftUnit.operation == Operation.ADD
                        // ADD with a negative right unit, or MINUS with a positive one, shows
                        // MINUS; ADD with a positive right unit, or MINUS with a negative one,
                        // shows ADD.
                        if (!leftOperationIsAdd.xor(rightUnit.isNegative)) {
                            // actual operation is MINUS
                            joinedFraction.getOrCreateUpExpressionVO().setOperation(Operation.MINUS)
                        } else {
                            // actual operation is ADD
                            joinedFraction.getOrCreateUpExpressionVO().setOperation(Operation.ADD)
                        }
                        joinedFraction.appendUpFractionDigit(rightUnit.getUpPartWithMainAsBigInteger().toString())
                        joinedFraction.appendDownFractionDigit(leftUnit.getDownFractionSingleValue()) // unit down double
                    } else {
                        // example: 8/12 - 2/15
                        // numerators are scaled to the denominator of the temp (or raw) result
                        val tempResult = tempResultUnit ?: rawResultUnit
                        // The denominator comes from the temp result, else the raw result, and one
                        // of them must be set or this throws. E.g. 1/4 + 1/6 with a denominator of
                        // 12 gives multipliers 3 and 2, shown as (3 × 1 + 2 × 1)/12.
                        val commonDenominator = BigInteger(tempResult!!.getDownFractionSingleValue())
                        val leftMultiplier = commonDenominator.divide(leftStepUnit.getDownPartWithMainAsBigInteger())
                        val rightMultiplier = commonDenominator.divide(rightStepUnit.getDownPartWithMainAsBigInteger())
                        // A multiplier of one is left out of the numerator.
                        if (BigInteger.ONE != leftMultiplier) {
                            joinedFraction.appendUpFractionDigit(leftMultiplier.toString())
                            joinedFraction.getOrCreateUpExpressionVO().setOperation(Operation.MULTIPLY)
                        }

                        joinedFraction.appendUpFractionDigit(leftStepUnit.getUpFractionSingleValue())

                        // The sign of the left step unit is carried onto the first term.
                        if (leftStepUnit.isNegative) {
                            joinedFraction.getOrCreateUpExpressionVO().firstUnit.isNegative = true
                        }

                        // combined and reduced logic
                        val leftOperationIsAdd = leftUnit.operation == Operation.ADD
                        // Same sign rule as for like denominators, but it reads the sign of the
                        // right step unit, which may be the reduced or improper copy.
                        if (!leftOperationIsAdd.xor(rightStepUnit.isNegative)) {
                            // actual operation is MINUS
                            joinedFraction.getOrCreateUpExpressionVO().setOperation(Operation.MINUS)
                        } else {
                            // actual operation is ADD
                            joinedFraction.getOrCreateUpExpressionVO().setOperation(Operation.ADD)
                        }

                        if (BigInteger.ONE != rightMultiplier) {
                            joinedFraction.appendUpFractionDigit(rightMultiplier.toString())
                            joinedFraction.getOrCreateUpExpressionVO().setOperation(Operation.MULTIPLY)
                        }

                        joinedFraction.appendUpFractionDigit(rightStepUnit.getUpFractionSingleValue())
                        // The denominator is read again from the same temp or raw result used for
                        // the multipliers.
                        joinedFraction.appendDownFractionDigit(tempResult.getDownFractionSingleValue())
                    }
                }

                detailedSolutionSteps.add(joinedFraction)
            }
        }
    }

    /**
     * When a percentage equivalent exists, shows the left step unit beside it, clearing the
     * equivalent's operation in place.
     */
    private fun addPercentageTransformation() {
        if (percentageEqualUnit != null) {
            val leftStepUnit = leftUnitWithMainPartInFraction ?: leftUnitNormalized ?: leftUnit

            percentageEqualUnit!!.operation = Operation.NONE

            detailedSolutionSteps.add(leftStepUnit)
            detailedSolutionSteps.add(percentageEqualUnit!!)
        }
    }

    /**
     * Shows both operands as improper fractions when at least one was mixed and both are
     * fractions; a side without an improper form falls back to its reduced or original unit.
     */
    private fun addMainPartInFraction() {
        if ((leftUnitWithMainPartInFraction != null || rightUnitWithMainPartInFraction != null)
            && leftUnit.isFraction() && rightUnit.isFraction()) {
            val leftStepUnit = leftUnitWithMainPartInFraction ?: leftUnitNormalized ?: leftUnit
            val rightStepUnit = rightUnitWithMainPartInFraction ?: rightUnitNormalized ?: rightUnit

            // This clears the operation on a shared object, which may be rightUnit itself.
            rightStepUnit.operation = Operation.NONE
            detailedSolutionSteps.add(leftStepUnit)
            detailedSolutionSteps.add(rightStepUnit)
        }
    }

    /**
     * Shows the reduction of each operand: clones of the reduced units, or of the originals for a
     * side with nothing reduced, each with its cancelled gcd appended struck through. Cloning
     * keeps the appended factors out of the stored units that later steps reuse.
     */
    @Throws(FractionNotCompletedException::class)
    private fun addNormalizingUnits() {
        if (leftUnitNormalized != null || rightUnitNormalized != null) {
            // copies of left/right units, the right one without operation for proper display
            val leftStep = (leftUnitNormalized ?: leftUnit).clone()

            val rightStep = (rightUnitNormalized ?: rightUnit).clone()
            // Clearing the operation on the clone leaves the stored right unit as it was.
            rightStep.operation = Operation.NONE

            if (leftGcd != null) {
                leftStep.getOrCreateUpExpressionVO().setOperation(Operation.MULTIPLY_DOT)
                leftStep.getOrCreateUpExpressionVO().appendMainDigit(StringUtils.strikethrough(leftGcd.toString()))
                leftStep.getOrCreateDownExpressionVO().setOperation(Operation.MULTIPLY_DOT)
                leftStep.getOrCreateDownExpressionVO().appendMainDigit(StringUtils.strikethrough(leftGcd.toString()))
            }

            if (rightGcd != null) {
                rightStep.getOrCreateUpExpressionVO().setOperation(Operation.MULTIPLY_DOT)
                rightStep.getOrCreateUpExpressionVO().appendMainDigit(StringUtils.strikethrough(rightGcd.toString()))
                rightStep.getOrCreateDownExpressionVO().setOperation(Operation.MULTIPLY_DOT)
                rightStep.getOrCreateDownExpressionVO().appendMainDigit(StringUtils.strikethrough(rightGcd.toString()))
            }

            detailedSolutionSteps.add(leftStep)
            detailedSolutionSteps.add(rightStep)
        }
    }

    /**
     * Always adds leftUnit, so the list is never empty after a build. The operator stays on
     * leftUnit and is cleared from rightUnit in place, so later steps read the operation only from
     * the left.
     */
    private fun addLeftAndRightUnits() {
        detailedSolutionSteps.add(leftUnit)

        if (!onlyLeftUnit) {
            rightUnit.operation = Operation.NONE
            detailedSolutionSteps.add(rightUnit)
        }
    }

    /**
     * Saves result to correct place. Keeps a raw copy, extracts mainPart of result and removes its first power.
     */
    fun setResult(newResultUnit: UnitVO) {
        // The clone is taken first to keep the unit as given; the lines after it change the
        // caller's object, which then becomes resultUnit.
        rawResultUnit = newResultUnit.clone()
        newResultUnit.extractMainPart()
        newResultUnit.removePowerAt(0)
        resultUnit = newResultUnit
    }
}
