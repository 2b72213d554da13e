/*
 * Builds the ordered list of FractionUnit rows that show how a two-operand fraction calculation
 * reaches its result. A caller sets leftUnit, rightUnit, and the optional pending, trailing and
 * multiplier fields, and passes the result through setResultUnit. computeSteps then runs the two
 * simplify passes, which fill the common, simplified and gcd fields, followed by the add-step
 * methods, which read those fields and append rows in a fixed order. The list is built on the
 * first computeSteps call only. Several steps add the caller's own objects and set their operation
 * to NONE in place rather than on a copy.
 */
package calc2

import android.content.Context
import app.ui.ThemeHelper
import app.util.StringUtils
import java.math.BigInteger

internal class ExpressionSteps {

    /**
     * When true, the right operand is neither simplified nor added as its own row, and the
     * result-multiplier step is skipped.
     */
    var suppressInput: Boolean = false
    /**
     * Rows shown first in place of leftUnit or rightUnit; if only one of the two is set, the other
     * side falls back to the plain operand.
     */
    var pendingLeft: FractionUnit? = null
    var pendingRight: FractionUnit? = null

    /**
     * Copies of an operand with its main number folded into the numerator, set by the simplify
     * passes; when present they win over the simplified and plain operands.
     */
    private var commonLeft: FractionUnit? = null
    private var commonRight: FractionUnit? = null
    /**
     * Operand copies reduced by their gcd, or rewritten as a whole quotient when the division is
     * exact; reset to null when the gcd is one.
     */
    private var simplifiedLeft: FractionUnit? = null
    private var simplifiedRight: FractionUnit? = null
    /**
     * The gcd each side was reduced by, struck through in the factor step; stays null for exact
     * divisions and is cleared when it is one.
     */
    private var leftGcd: BigInteger? = null
    private var rightGcd: BigInteger? = null

    /**
     * Simplified result, added as the final row; because it is lateinit, computeSteps throws if
     * setResultUnit has not been called first.
     */
    private lateinit var resultUnit: FractionUnit
    /**
     * Row shown before the multiplier steps; in the unlike-denominator operator step its
     * denominator, or else resultCopy's, serves as the common denominator.
     */
    var pendingOperand: FractionUnit? = null
    /**
     * Unsimplified clone of the result taken in setResultUnit before the result is reduced; the
     * base for both multiplier steps.
     */
    private var resultCopy: FractionUnit? = null
    /**
     * Factor appended struck through to both rows of a result copy.
     */
    var multiplier: BigInteger? = null
    /**
     * Used instead of a percentage right side in the operator step, and shown beside the left
     * operand in the trailing step.
     */
    var trailingOperand: FractionUnit? = null

    // store begin and other part data
    var leftUnit: FractionUnit = FractionUnit(Expression())
    var rightUnit: FractionUnit = FractionUnit(Expression())

    /**
     * Holds references, so later edits to a unit already added also change that row.
     */
    private val steps = mutableListOf<FractionUnit>()

    // ---------------------------------------------------------------------------------------------
    // Step Generation Methods
    // ---------------------------------------------------------------------------------------------

    private fun addOperatorSteps() {
        // Animation Step only when both operands on both sides
        if (!leftUnit.hasNestedExpression() || !rightUnit.hasNestedExpression()) return
        // don't make a new step if we have simplified this side.
        if (simplifiedLeft?.hasNestedExpression() == false) return
        if (simplifiedRight?.hasNestedExpression() == false) return

        val res = FractionUnit(Expression())
        // Each side uses its most transformed form available: common, then simplified, then the
        // plain operand.
        val a = commonLeft ?: simplifiedLeft ?: leftUnit
        val b = if (rightUnit.isPercentage) trailingOperand
            else commonRight ?: simplifiedRight ?: rightUnit
        // A percentage right side without a trailingOperand gets no operator step.
        b ?: return

        when (leftUnit.operation) {
            // Example: 2/3 × 4/5 gives the row 2·4 over 3·5; the sign is taken from the result,
            // not from the operands.
            Operation.MULTIPLY -> { // a b * c d --> a c * b d
                res.appendUpDigit(a.upNumber)
                res.upExpression.applyOperationChecked(Operation.MULTIPLY)
                res.appendUpDigit(b.upNumber)
                res.appendDownDigit(a.downNumber)
                res.downExpression.applyOperationChecked(Operation.MULTIPLY)
                res.appendDownDigit(b.downNumber)
                res.isNegative = resultUnit.isNegative
            }
            // Example: 2/3 ÷ 4/5 gives 2·5 over 3·4, multiplying by the flipped right operand.
            Operation.DIVIDE -> { // a b / c d --> a d * b c
                res.appendUpDigit(a.upNumber)
                res.upExpression.applyOperationChecked(Operation.MULTIPLY)
                res.appendUpDigit(b.downNumber)
                res.appendDownDigit(a.downNumber)
                res.downExpression.applyOperationChecked(Operation.MULTIPLY)
                res.appendDownDigit(b.upNumber)
                res.isNegative = resultUnit.isNegative
            }
            Operation.ADD, Operation.MINUS -> {
                // Compares the plain operands' denominators, not those of a and b.
                if (leftUnit.denominator == rightUnit.denominator) {
                    res.appendUpDigit(leftUnit.computeResultNumerator().toString())
                    res.upExpression.currentUnit.negative = leftUnit.isNegative
                    // The xor turns subtracting a negative into ADD and adding a negative into
                    // MINUS; ADD with a positive right side stays ADD.
                    res.upExpression.applyOperationChecked(if (rightUnit.isNegative xor (leftUnit.operation == Operation.ADD)) Operation.ADD else Operation.MINUS)
                    res.appendUpDigit(rightUnit.computeResultNumerator().toString())
                    res.appendDownDigit(leftUnit.downNumber)
                } else {
                    // Throws if neither pendingOperand nor resultCopy is set.
                    val tempResult = (pendingOperand ?: resultCopy)!!
                    val downSum = BigInteger(tempResult.downNumber)
                    // Each factor scales one side up to the common denominator, e.g. 1/2 + 1/3
                    // with result denominator 6 gives a0 = 3, b0 = 2 and the row 3·1 + 2·1 over 6;
                    // the integer division truncates if a denominator does not divide it.
                    val a0 = downSum.divide(a.denominator) // left factor
                    val b0 = downSum.divide(b.denominator) // right factor
                    val one = BigInteger.ONE
                    // A factor of one is left out, so the row shows just the numerator.
                    if (one != a0) {
                        res.appendUpDigit(a0.toString())
                        res.upExpression.applyOperationChecked(Operation.MULTIPLY)
                    }
                    res.appendUpDigit(a.upNumber)
                    if (a.isNegative) {
                        res.upExpression.firstUnit.negative = true
                    }
                    // +b
                    res.upExpression.applyOperationChecked(if (b.isNegative xor (leftUnit.operation == Operation.ADD)) Operation.ADD else Operation.MINUS)
                    if (one != b0) {
                        res.appendUpDigit(b0.toString())
                        res.upExpression.applyOperationChecked(Operation.MULTIPLY)
                    }
                    res.appendUpDigit(b.upNumber)
                    res.appendDownDigit(tempResult.downNumber)
                }
            }
            else -> {}
        }
        steps.add(res)
    }

    private fun addOperandSteps() {
        // The left operand is always added, which means the list is never empty after a build; the
        // right one only when input is not suppressed, with its operation set to NONE.
        steps.add(leftUnit)
        if (!suppressInput) {
            rightUnit.operation = Operation.NONE
            steps.add(rightUnit)
        }
    }

    private fun addPendingSteps() {
        // Adds nothing unless at least one pending operand is set.
        if ((pendingLeft != null) || (pendingRight != null)) {
            pendingLeft?.let { steps.add(it) } ?: steps.add(leftUnit)
            pendingRight?.let { res ->
                res.operation = Operation.NONE
                steps.add(res)
            } ?: steps.add(rightUnit)
        }
    }

    private fun addCommonSteps() {
        if ((commonLeft == null) && (commonRight == null)) return
        // Animation Step only when both operands on both sides
        if (!(leftUnit.hasNestedExpression() && rightUnit.hasNestedExpression())) return
        // Prefers common over simplified over plain forms; the operation is cleared on whichever
        // object is chosen, not on a copy.
        val left = commonLeft ?: simplifiedLeft ?: leftUnit
        val right = commonRight ?: simplifiedRight ?: rightUnit
        right.operation = Operation.NONE
        steps.add(left)
        steps.add(right)
    }

    private fun addFactorSteps() {
        if (simplifiedLeft == null && simplifiedRight == null) return
        // create factor animation
        val left = (simplifiedLeft ?: leftUnit).clone()
        val right = (simplifiedRight ?: rightUnit).clone()
        right.operation = Operation.NONE
        // Example: 4/6 reduced by gcd 2 appears as 2·2 over 3·2, with both 2s after the dot struck
        // through.
        leftGcd?.let { gcd ->
            left.upExpression.applyOperationChecked(Operation.MULTIPLY_DOT)
            left.upExpression.setCurrentText(StringUtils.strikeThrough(gcd.toString()))
            left.downExpression.applyOperationChecked(Operation.MULTIPLY_DOT)
            left.downExpression.setCurrentText(StringUtils.strikeThrough(gcd.toString()))
        }
        rightGcd?.let { gcd ->
            right.upExpression.applyOperationChecked(Operation.MULTIPLY_DOT)
            right.upExpression.setCurrentText(StringUtils.strikeThrough(gcd.toString()))
            right.downExpression.applyOperationChecked(Operation.MULTIPLY_DOT)
            right.downExpression.setCurrentText(StringUtils.strikeThrough(gcd.toString()))
        }
        steps.add(left)
        steps.add(right)
    }

    private fun addMultiplierStep(): Boolean {
        // Runs only for a non-unit result with a multiplier, a fraction result and a right side
        // that is not a percentage.
        if (isUnitResult() || (multiplier == null)) return false
        if (!(resultUnit.hasNestedExpression() && !rightUnit.isPercentage)) return false
        if (!((leftUnit.hasNestedExpression() || (rightUnit.hasNestedExpression() && !rightUnit.isPercentage))
                || resultUnit.hasNestedExpression())) return false
        // Prefers the unsimplified copy; resetAll and the NONE operation are applied to the clone
        // before the factor is appended.
        val finalResult = resultCopy?.clone() ?: resultUnit.clone()
        finalResult.resetAll()
        finalResult.operation = Operation.NONE
        multiplier?.let {
            finalResult.upExpression.applyOperationChecked(Operation.MULTIPLY_DOT)
            finalResult.upExpression.setCurrentText(StringUtils.strikeThrough(it.toString()))
            finalResult.downExpression.applyOperationChecked(Operation.MULTIPLY_DOT)
            finalResult.downExpression.setCurrentText(StringUtils.strikeThrough(it.toString()))
        }
        steps.add(finalResult)
        return true
    }

    private fun addTrailingStep() {
        // Shows the left operand, in its most transformed form, beside trailingOperand, whose
        // operation is cleared in place.
        trailingOperand?.let { tr ->
            val left = commonLeft ?: simplifiedLeft ?: leftUnit
            tr.operation = Operation.NONE
            steps.add(left)
            steps.add(tr)
        }
    }

    private fun addResultMultiplierStep(): Boolean {
        if (suppressInput) return false
        // Counterpart of addMultiplierStep for unit results; it returns true even with a null
        // multiplier, in which case the row is just the reset copy.
        if (!isUnitResult() || rightUnit.isPercentage) return false
        // Throws if setResultUnit was never called, since resultCopy is then null.
        val finalResult = resultCopy!!.clone()
        finalResult.resetAll()
        finalResult.operation = Operation.NONE
        multiplier?.let {
            finalResult.upExpression.applyOperationChecked(Operation.MULTIPLY_DOT)
            finalResult.upExpression.setCurrentText(StringUtils.strikeThrough(it.toString()))
            finalResult.downExpression.applyOperationChecked(Operation.MULTIPLY_DOT)
            finalResult.downExpression.setCurrentText(StringUtils.strikeThrough(it.toString()))
        }
        steps.add(finalResult)
        return true
    }

    private fun addPendingOperandStep(): Boolean {
        // Returns whether a row was added, so that appendAllSteps can decide on the final result
        // row.
        if (!canUsePendingOperand()) return false
        val res = pendingOperand!!
        res.operation = Operation.NONE // pendingOperand should not have an preOperation
        steps.add(res)
        return true
    }

    // ---------------------------------------------------------------------------------------------
    // Main Append and Compute Logic
    // ---------------------------------------------------------------------------------------------

    private fun appendAllSteps(context: Context) {
        // The simplify passes must run first because the add-step methods read the common,
        // simplified and gcd fields they set.
        simplifyLeft() // prepares some operands for showSteps
        if (!suppressInput) simplifyRight()
        addPendingSteps()
        addOperandSteps()
        addFactorSteps()
        addCommonSteps()
        addTrailingStep()
        addOperatorSteps()
        val hasPending = addPendingOperandStep() // before multiplier step
        val hasMultStep = addResultMultiplierStep()
        val hasMultStepOther = addMultiplierStep()
        // look, if we need a separate result step beside multiplications or copied pending result
        if (ThemeHelper.isMixedResult(context).not() && resultUnit.hasNestedExpression() && (hasPending || hasMultStep) && hasMultStepOther.not()) return
        // Reached unless the condition above found the result already shown by the pending or
        // result-multiplier row, with no other multiplier row and no mixed-result theme.
        steps.add(resultUnit)
    }

    /**
     * && binds tighter than ||, so this is true when exactly one operand is a fraction, or when
     * both are and the result is a fraction with a main number and a denominator other than one.
     */
    private fun isUnitResult() = resultUnit.hasNestedExpression()
            && StringUtils.isNotEmptyOrNull(resultUnit.mainNumber)
            && (resultUnit.denominator != BigInteger.ONE)
            && leftUnit.hasNestedExpression()
            && rightUnit.hasNestedExpression()
            || (leftUnit.hasNestedExpression() != rightUnit.hasNestedExpression())

    // has the info for the separate pending result step
    private fun canUsePendingOperand(): Boolean {
        // True only with a pendingOperand, at least one fraction among the result and operands,
        // and a right side that is not a percentage.
        if ((pendingOperand == null) ||
            !((resultUnit.hasNestedExpression() ||
                    leftUnit.hasNestedExpression() ||
                    rightUnit.hasNestedExpression()) && !rightUnit.isPercentage)
        ) return false
        return true
    }

    // ---------------------------------------------------------------------------------------------
    // Simplification Helpers
    // ---------------------------------------------------------------------------------------------

    /**
     * Simplify leftUnit and save to simplified members
     */
    private fun simplifyLeft() {
        // An operand still marked isActive is not simplified here.
        if (!leftUnit.isActive) {
            leftUnit.simplify()
        }
        // Operands without a nested fraction get no extra forms.
        if (!leftUnit.hasNestedExpression()) return
        // inspect operands for continuation steps
        leftUnit.resetPowers()
        // check same denominators
        if ((leftUnit.denominator == rightUnit.denominator) &&
            !(leftUnit.isWholeDivision && rightUnit.isWholeDivision)
        ) {
            // With equal denominators no reduction is shown; an isMainDotOnly operand only gets
            // its main number folded into the numerator.
            if (leftUnit.isMainDotOnly) { // optical, split the main number to a common upper sibling
                commonLeft = leftUnit.clone().apply {
                    // move mainNumber to upper numerator
                    mainNumber = ""
                    upNumber = leftUnit.computeResultNumerator().toString()
                }
            }
        } else {
            // Exact division shows the whole quotient, e.g. numerator 6 over 3 gives main number
            // 2; leftGcd stays null, so no factor is struck.
            if (leftUnit.isWholeDivision) {
                simplifiedLeft = leftUnit.clone().apply {
                    toggleNegative()
                    mainNumber = leftUnit.computeResultNumerator().divide(leftUnit.denominator).toString()
                    initExpressions()
                }
            } else {
                // Example: 4/6 gives gcd 2, so the simplified copy holds 2 over 3.
                val aGcd = leftUnit.upBigInteger().gcd(leftUnit.denominator)
                leftGcd = aGcd // also for animation
                // put only possibly simplified base to the displayed operand rows
                simplifiedLeft = leftUnit.clone().apply simplified@{
                    toggleNegative()
                    if (BigInteger.ONE != aGcd) {
                        // have to store it in each row
                        upNumber = BigInteger(leftUnit.upNumber).divide(aGcd).toString()
                        downNumber = leftUnit.downAsBigInteger().divide(aGcd).toString()
                    }
                    // A mixed number also gets a common form, built from the already reduced copy.
                    if (StringUtils.isNotEmptyOrNull(mainNumber)) {
                        // move mainNumber to upper numerator
                        commonLeft = this.clone().apply {
                            mainNumber = ""
                            upNumber = this@simplified.computeResultNumerator().toString()
                        }
                    }
                }
                // With a gcd of one there is nothing to show, so both fields are cleared; a
                // commonLeft set above is kept.
                if (BigInteger.ONE == aGcd) {
                    simplifiedLeft = null
                    leftGcd = null
                }
            }
        }
    }

    /**
     * Simplify rightUnit and save to simplified members
     */
    private fun simplifyRight() {
        if (!rightUnit.isActive) {
            rightUnit.simplify()
        }
        if (!rightUnit.hasNestedExpression()) return
        // inspect operands for continuation steps
        rightUnit.resetPowers()
        if ((leftUnit.denominator == rightUnit.denominator) &&
            !(leftUnit.isWholeDivision && rightUnit.isWholeDivision)
        ) {
            if (rightUnit.isMainDotOnly) { // optical, split the main number to a common upper sibling
                commonRight = rightUnit.clone().apply {
                    mainNumber = ""
                    upNumber = rightUnit.computeResultNumerator().toString()
                }
            }
        } else {
            // Unlike simplifyLeft, exactness is tested by the remainder rather than by
            // isWholeDivision.
            val remainder = rightUnit.computeResultNumerator().remainder(rightUnit.denominator)
            if (BigInteger.ZERO == remainder) {
                simplifiedRight = rightUnit.clone().apply {
                    toggleNegative()
                    mainNumber = rightUnit.computeResultNumerator().divide(rightUnit.denominator).toString()
                    initExpressions()
                }
            } else {
                val aGcd = rightUnit.upBigInteger().gcd(rightUnit.denominator)
                rightGcd = aGcd // also for animation
                // put only possibly simplified base to the displayed operand rows
                simplifiedRight = rightUnit.clone().apply simplified@{
                    toggleNegative()
                    // Divides even when the gcd is one; the copy is then discarded below.
                    upNumber = rightUnit.upBigInteger().divide(aGcd).toString()
                    downNumber = rightUnit.denominator.divide(aGcd).toString()
                    if (StringUtils.isNotEmptyOrNull(mainNumber)) {
                        // move mainNumber to upper numerator
                        commonRight = this.clone().apply {
                            mainNumber = ""
                            upNumber = this@simplified.computeResultNumerator().toString()
                        }
                    }
                }
                if (BigInteger.ONE == rightGcd) {
                    simplifiedRight = null
                    rightGcd = null
                }
            }
        }
    }


    // ---------------------------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------------------------

    fun computeSteps(context: Context): List<FractionUnit> {
        // Builds only on the first call; later calls return the same list, so field changes made
        // afterwards are not reflected.
        if (steps.size == 0) appendAllSteps(context)
        return steps
    }

    fun setResultUnit(newResultUnit: FractionUnit) {
        // Clones before simplify and removePower change the passed object, which then becomes
        // resultUnit itself.
        resultCopy = newResultUnit.clone()
        newResultUnit.simplify()
        newResultUnit.removePower(0)
        resultUnit = newResultUnit
    }
}
