/*
 * Evaluates an expression held as a list of FractionUnit terms with exact BigInteger fraction
 * arithmetic. evaluate snapshots the current terms into savedExpression and numbers each operator
 * with assignOrder: deepest parentheses first, and multiply or divide before add or minus at each
 * level. It then replaces one term and its right neighbour with their combined value per order
 * number until one term remains, and applies any power left on that term last. combine performs
 * each binary step and, when saveStep is set, appends an ExpressionSteps record to steps.
 * normalizeTerm calls evaluateExpression on nested fractions, and evaluateExpression calls
 * combine, so the two recurse into each other.
 */
package calc

import android.content.Context
import app.ui.ThemeHelper
import app.util.StringUtils
import calc2.Expression
import calc2.ExpressionInUnit
import calc2.ExpressionSteps
import calc2.FractionUnit
import calc2.Operation
import config.Precision
import errors.DivideByZeroException
import errors.InvalidExpressionException
import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONObject

class Calculator {
    val currentExpression: Expression
    /**
     * Cleared at the start of each evaluate call and appended to only by combine and power when
     * saveStep is true. Each entry holds the operands before and after normalization, an optional
     * gcd reduction and the result.
     */
    val steps: MutableList<ExpressionSteps>
    /**
     * Clone taken by evaluate before any term is changed. restoreSaved copies its terms back into
     * currentExpression, reloadFromSaved copies them into leftToEqualUnits, and setExpression sets
     * it to null.
     */
    var savedExpression: Expression? = null
        private set

    init {
        this.steps = ArrayList()
        this.currentExpression = Expression()
        currentExpression.resetWithEmpty()
    }

    // ------------------------------------------------------------------------
    // Arithmetic
    // ------------------------------------------------------------------------

    /** Combines one operand with an adjacent operand using the operator stored on the left operand. */
    private fun combine(rawLeft: FractionUnit, rawRight: FractionUnit, saveStep: Boolean): FractionUnit {
        // The left term carries the operator for the pair, so a percentage is accepted only as the
        // right operand.
        if (rawLeft.isPercentage) {
            throw InvalidExpressionException()
        }

        val result = FractionUnit(Expression())
        val step = ExpressionSteps()

        // Originals are recorded only for pairs that will be rewritten below, meaning a complex
        // fraction or a power at index 0, and only for active sides.
        if (saveStep && needsSpecialHandling(rawLeft, rawRight)) {
            if (rawLeft.isActive) step.pendingLeft = rawLeft.clone()
            if (rawRight.isActive) step.pendingRight = rawRight.clone()
        }

        // normalizeTerm mutates rawLeft and rawRight before they are cloned, so the terms in the
        // caller's list keep the collapsed numerator and denominator.
        normalizeTerm(rawLeft)
        normalizeTerm(rawRight)

        // The arithmetic below runs on clones, so power and the sign toggles do not alter the
        // terms still held in the expression list.
        val leftWorkingUnit = rawLeft.clone()
        val rightWorkingUnit = rawRight.clone()
        // A power at index 0 is resolved before the arithmetic. For example, a left 2 with power 3
        // becomes 8 here.
        val working = if (leftWorkingUnit.hasPower(0)) power(leftWorkingUnit, 0, false) else leftWorkingUnit
        val rightWorking = if (rightWorkingUnit.hasPower(0)) power(rightWorkingUnit, 0, false) else rightWorkingUnit

        if (saveStep) {
            step.leftUnit = working.clone()
            step.rightUnit = rightWorking.clone()
        }

        working.toggleNegative()
        rightWorking.toggleNegative()

        val zero = BigInteger.ZERO
        var newNumerator = zero
        val newDenominator: BigInteger

        // isIncompatible is false only when both sides have nested expressions with equal
        // downNumber. In every other case both sides are reduced first.
        if (isIncompatible(working, rightWorking)) {
            working.reduceFraction()
            rightWorking.reduceFraction()
        }

        // The right value is held in separate variables so the percentage branch can rescale it
        // without changing rightWorking.
        var rightNumerator: BigInteger = rightWorking.computeResultNumerator()
        var rightDenominator: BigInteger = rightWorking.denominator()
        if (rightWorking.isPercentage) {
            // With multiply or divide, the percentage is its own value over Precision.percentBase.
            // For example, 50% becomes 50/(1·percentBase).
            if (Operation.MULTIPLY == working.operation || Operation.DIVIDE == working.operation) {
                rightNumerator = rightWorking.computeResultNumerator()
                rightDenominator = rightWorking.denominator().multiply(Precision.percentBase)
            } else {
                // With add or minus, the right value becomes left × right / percentBase. With a
                // percentBase of 100, 200 + 10% gives a right value of 2000/100 = 20, and the
                // total is 220.
                rightNumerator = working.computeResultNumerator().multiply(rightWorking.computeResultNumerator())
                rightDenominator = working.denominator().multiply(rightWorking.denominator()).multiply(Precision.percentBase)
                // a share of the left value: its sign comes from both
                rightWorking.isNegative = working.isNegative != rightWorking.isNegative
                // The reduced share is built only for the step record as trailingOperand. The
                // arithmetic below uses rightNumerator and rightDenominator.
                val percentagePart = FractionUnit(Expression())
                val gcd = gcdOrOne(rightNumerator, rightDenominator)
                percentagePart.upNumber = rightNumerator.divide(gcd).toString()
                percentagePart.downNumber = rightDenominator.divide(gcd).toString()
                percentagePart.isNegative = rightWorking.isNegative
                percentagePart.simplify()
                if (saveStep) {
                    step.trailingOperand = percentagePart
                }
            }
        }

        // restoreSaved runs before the throw so currentExpression returns to the snapshot taken by
        // evaluate. This holds even when combine was reached through evaluateExpression.
        if (working.denominator() == zero || rightWorking.denominator() == zero) {
            restoreSaved()
            throw DivideByZeroException()
        }

        // The left term's operation decides the arithmetic. The right term's operation is carried
        // onto the result further down.
        when (working.operation) {
            Operation.ADD -> {
                // Both numerators are scaled to the lcm of the denominators before summing. For
                // example, 1/4 + 1/6 gives lcm 12 and 3·1 + 2·1 = 5, so the result is 5/12. A
                // negative sum is stored as its magnitude with isNegative set.
                newDenominator = lcm(working.denominator(), rightDenominator)
                var variableA = newDenominator.divide(working.denominator()).multiply(working.computeResultNumerator())
                val variableB = newDenominator.divide(rightDenominator).multiply(rightNumerator)
                if (working.isNegative) {
                    variableA = zero.subtract(variableA)
                }
                if (rightWorking.isNegative) {
                    newNumerator = variableA.subtract(variableB)
                } else {
                    newNumerator = variableA.add(variableB)
                }
                if (newNumerator < zero) {
                    result.isNegative = true
                    newNumerator = newNumerator.negate()
                }
            }
            Operation.MINUS -> {
                // The scaling is the same as for ADD, but the right sign is inverted. For example,
                // 1/2 − 3/4 gives lcm 4 and 2 − 3 = −1, stored as 1/4 with isNegative true.
                newDenominator = lcm(working.denominator(), rightDenominator)
                var variableA = newDenominator.divide(working.denominator()).multiply(working.computeResultNumerator())
                val variableB = newDenominator.divide(rightDenominator).multiply(rightNumerator)
                if (working.isNegative) {
                    variableA = zero.subtract(variableA)
                }
                if (rightWorking.isNegative) {
                    newNumerator = variableA.add(variableB)
                } else {
                    newNumerator = variableA.subtract(variableB)
                }
                if (newNumerator < zero) {
                    result.isNegative = true
                    newNumerator = newNumerator.negate()
                }
            }
            Operation.MULTIPLY -> {
                val product = multiplyPair(working, rightWorking, result, rightNumerator, rightDenominator)
                newNumerator = product.first
                newDenominator = product.second
            }
            Operation.DIVIDE -> {
                // Division multiplies by the reciprocal: (a/b)/(c/d) = (a·d)/(b·c). The result is
                // negative when exactly one side is negative, and a zero right numerator is
                // treated as division by zero.
                if (working.isNegative != rightWorking.isNegative) {
                    result.isNegative = true
                }
                if (rightNumerator == zero) {
                    restoreSaved()
                    throw DivideByZeroException()
                }
                newNumerator = working.computeResultNumerator().multiply(rightDenominator)
                newDenominator = working.denominator().multiply(rightNumerator)
            }
            else -> {
                newDenominator = zero
            }
        }

        val gcd = gcdOrOne(newNumerator, newDenominator)
        result.upNumber = newNumerator.toString()
        result.downNumber = newDenominator.toString()
        // The result replaces both terms, so it takes the right term's operation and order to stay
        // linked to whatever follows the right term.
        result.operation = rightWorking.operation
        result.calculationOrder = rightWorking.calculationOrder
        result.isActive = false

        // A reduction step is recorded only when the gcd is not 1. For example, 2/4 is stored with
        // multiplier 2 before it becomes 1/2.
        if (saveStep && gcd != BigInteger.ONE) {
            step.pendingOperand = result.clone()
            step.multiplier = gcd
        }

        result.upNumber = newNumerator.divide(gcd).toString()
        result.downNumber = newDenominator.divide(gcd).toString()
        result.clearNegativeIfZero()
        // The merged term spans both operands, so it keeps the left term's opening parentheses and
        // the right term's closing ones.
        result.openedParentheses = rawLeft.openedParentheses
        result.closedParentheses = rawRight.closedParentheses
        // Only powers at indices other than 0 remain here, because index 0 was applied and removed
        // above.
        result.powers = HashMap(rightWorking.powers)
        result.balanceParentheses()

        if (saveStep) {
            step.resultUnit = result.clone()
            steps.add(step)
        }

        return result
    }

    /** Converts nested display fractions into one fractional value. */
    private fun normalizeTerm(term: FractionUnit) {
        // Evaluates the upper and lower nested expressions and divides them: (a/b)/(c/d) =
        // (a·d)/(b·c). The sign flips when exactly one part is negative. The powers on the first
        // nodes are then cleared so they are not applied a second time.
        if (term.isComplexFraction) {
            val up = if (term.peekUpExpression() != null) evaluateExpression(term.peekUpExpression()!!) else FractionUnit(Expression())
            val down = if (term.peekDownExpression() != null) evaluateExpression(term.peekDownExpression()!!) else FractionUnit(Expression())
            if (up.isNegative != down.isNegative) {
                term.isNegative = !term.isNegative
            }
            term.upNumber = up.computeResultNumerator().multiply(down.denominator()).toString()
            term.downNumber = up.denominator().multiply(down.computeResultNumerator()).toString()
            term.upExpression.getFirstNode().powers = HashMap()
            term.downExpression.getFirstNode().powers = HashMap()
        }
    }

    /**
     * Adds the same term objects, not copies, so the source list and currentExpression share them.
     */
    private fun appendTerms(expressionVO: Expression) {
        for (term in expressionVO.units) {
            currentExpression.units.add(term)
        }
    }

    // ------------------------------------------------------------------------
    // Core steps
    // ------------------------------------------------------------------------

    private fun reloadFromSaved() {
        currentExpression.leftToEqualUnits = ArrayList()
        for (term in savedExpression!!.units) {
            currentExpression.leftToEqualUnits.add(term)
        }
    }

    /**
     * Returns 1 for a zero numerator, so a zero result such as 0/5 keeps its denominator instead
     * of being divided by 5.
     */
    private fun gcdOrOne(a: BigInteger, b: BigInteger): BigInteger {
        return if (BigInteger.ZERO == a) BigInteger.ONE else a.gcd(b)
    }

    private fun currentTerm(): FractionUnit {
        return currentExpression.getFirstNode()
    }

    /**
     * Euclid's algorithm. For gcdEuclid(12, 18) the pairs go (18, 12), (12, 6), (6, 0), and the
     * result is 6. A zero b returns a unchanged.
     */
    private fun gcdEuclid(a: BigInteger, b: BigInteger): BigInteger {
        var previous = a
        var current = b
        while (current > BigInteger.ZERO) {
            val next = previous.remainder(current)
            previous = current
            current = next
        }
        return previous
    }

    private fun lcm(a: BigInteger, b: BigInteger): BigInteger {
        // Dividing before multiplying keeps the intermediate small. For example, lcm(4, 6) =
        // 4·(6/2) = 12.
        return a * (b / gcdEuclid(a, b))
    }

    /**
     * Sets the sign on result as a side effect and returns the unreduced product. combine reduces
     * it afterwards.
     */
    private fun multiplyPair(
        left: FractionUnit, right: FractionUnit,
        result: FractionUnit, rightNumerator: BigInteger, rightDenominator: BigInteger,
    ): Pair<BigInteger, BigInteger> {
        if (left.isNegative != right.isNegative) {
            result.isNegative = true
        }
        val newNumerator = left.computeResultNumerator().multiply(rightNumerator)
        val newDenominator = left.denominator().multiply(rightDenominator)
        return Pair(newNumerator, newDenominator)
    }

    /**
     * Runs balanceParentheses on every term so computeDepth reads settled parenthesis counts.
     */
    private fun clearFlags(expressionVO: Expression) {
        for (term in expressionVO.units) {
            term.balanceParentheses()
        }
    }

    /** Multiplies a term by itself enough times to calculate the power at the given index. */
    private fun power(term: FractionUnit, order: Int, saveStep: Boolean): FractionUnit {
        // Operation and percentage are saved and restored on the result. While repeating, the term
        // is treated as a plain multiply so combine neither rejects it as a left percentage nor
        // applies its original operator.
        val isPercentage = term.isPercentage
        val operation = term.operation
        val power = term.getPower(order)
        term.operation = Operation.MULTIPLY
        term.isPercentage = false
        // Removing the power stops the inner combine calls from calling power again on the same
        // index.
        term.removePower(order)

        val step = ExpressionSteps()
        if (saveStep) {
            step.leftUnit = term.clone()
            step.leftUnit.setPower(0, power)
            step.leftUnit.operation = Operation.NONE
            step.suppressInput = true
        }

        var result: FractionUnit = term
        // The power is compared as text. "0" turns the term into 1. Any other value is parsed: "4"
        // gives repeats 2, so the loop runs three times (t·t, ·t, ·t) to produce t⁴. Values below
        // 2 other than "0" and "1" leave the term unchanged.
        if (power == "0") {
            term.mainNumber = "1"
            term.isNegative = false
            term.upExpression = ExpressionInUnit()
            term.downExpression = ExpressionInUnit()
        } else if (power != "1") {
            val repeats = power.toInt() - 2
            if (repeats >= 0) {
                result = term
                for (i in 0..repeats) {
                    // The result takes the right operand's MULTIPLY, so each later pass multiplies
                    // again.
                    result = combine(result, term, false)
                }
            }
        }

        result.isPercentage = isPercentage
        result.operation = operation

        if (saveStep) {
            step.resultUnit = result
            steps.add(step)
        }
        return result
    }

    /**
     * Public, and also called from combine on division by zero. Without a snapshot, the expression
     * is left reset and empty.
     */
    fun restoreSaved() {
        currentExpression.reset()
        val saved = savedExpression
        if (saved != null) {
            appendTerms(saved)
        }
        currentExpression.isJustCalculated = false
    }

    /**
     * A null or empty string leaves the expression untouched. Malformed JSON makes the JSONObject
     * constructor throw to the caller.
     */
    fun loadFromJson(expressionAsJsonString: String) {
        if (StringUtils.isNotEmptyOrNull(expressionAsJsonString)) {
            val expressionObject = JSONObject(expressionAsJsonString)
            Expression.loader.parseInto(currentExpression, expressionObject, false)
        }
    }

    /**
     * Copies only the source's leftToEqualUnits, as the same objects, and drops any previous
     * snapshot.
     */
    fun setExpression(sourceExpression: Expression) {
        currentExpression.reset()
        savedExpression = null
        for (term in sourceExpression.leftToEqualUnits) {
            currentExpression.units.add(term)
        }
        currentExpression.isJustCalculated = false
    }

    /**
     * Numbers operators from 1 up. For example, [2 ADD, 3 MULTIPLY, 4] gives 3 order 1 and 2 order
     * 2. The returned count bounds the evaluation loops.
     */
    private fun assignOrder(expressionVO: Expression): Int {
        val maxParenthesisLevel = computeDepth(expressionVO)
        var order = 0

        // calculate expression between parentheses first
        var currentParenthesisLevel = maxParenthesisLevel
        while (currentParenthesisLevel >= 0) {
            for (term in expressionVO.units) {
                if (term.parenthesisLevel == currentParenthesisLevel) {
                    if (Operation.MULTIPLY == term.operation || Operation.DIVIDE == term.operation) {
                        term.calculationOrder = ++order
                    }
                }
            }

            for (term in expressionVO.units) {
                if (term.parenthesisLevel == currentParenthesisLevel) {
                    if (Operation.ADD == term.operation || Operation.MINUS == term.operation) {
                        term.calculationOrder = ++order
                    }
                }
            }
            currentParenthesisLevel--
        }

        return order
    }

    /**
     * Tracks a running level of opened minus closed parentheses over terms that have an operation.
     * For (1 ADD, 2) MULTIPLY, 3, the term 1 sits at level 1 and 2) at level 0, so the addition is
     * ordered first.
     */
    private fun computeDepth(expressionVO: Expression): Int {
        clearFlags(expressionVO)
        var maxParenthesisLevel = 0
        var currentParenthesisLevel = 0

        for (term in expressionVO.units) {
            if (term.hasOperation()) {
                currentParenthesisLevel += term.openedParentheses - term.closedParentheses
                term.parenthesisLevel = currentParenthesisLevel
                if (currentParenthesisLevel > maxParenthesisLevel) {
                    maxParenthesisLevel = currentParenthesisLevel
                }
            }
        }
        return maxParenthesisLevel
    }

    private fun needsSpecialHandling(a: FractionUnit, b: FractionUnit): Boolean {
        return a.isComplexFraction || b.isComplexFraction || a.hasZeroPower() || b.hasZeroPower()
    }

    /** Returns false only when both fractions have nested expressions with the same denominator. */
    private fun isIncompatible(a: FractionUnit, b: FractionUnit): Boolean {
        return if (a.hasNestedExpression()) {
            if (b.hasNestedExpression()) {
                a.downNumber != b.downNumber
            } else {
                true
            }
        } else {
            true
        }
    }

    // ------------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------------

    fun refreshDisplay(context: Context) {
        if (currentExpression.isJustCalculated) {
            if (ThemeHelper.isMixedResult(context)) {
                currentExpression.getFirstNode().simplify()
            } else {
                currentExpression.getFirstNode().combineNumbers()
            }
        }
    }

    /**
     * Returns true only when several terms were evaluated. It returns false for an empty list, for
     * a non-last term without an operation, for a lone term that has an operation or is empty, and
     * for a lone term after computing it.
     */
    fun evaluate(context: Context, saveStep: Boolean): Boolean {
        if (currentExpression.units.isEmpty()) return false
        currentExpression.validateBalanced()
        currentExpression.restorePreviousResultOrInput()

        // Every term except the last must carry the operation that links it to the next term.
        for (i in 0 until (currentExpression.units.size - 1)) {
            if (i < currentExpression.units.size - 1) {
                if (currentExpression.units[i].operation == Operation.NONE) {
                    return false
                }
            }
        }

        currentExpression.validateBalanced()
        if (currentExpression.units.size == 1) {
            if (currentExpression.getFirstNode().hasOperation() || currentExpression.getFirstNode().empty) {
                return false
            }
        }

        // The snapshot is taken before any term changes, for restoreSaved and reloadFromSaved.
        savedExpression = currentExpression.clone()
        val onlyOneExpression = currentExpression.units.size == 1

        // A lone term becomes term × 1 so the loop runs once and its powers and normalization
        // still apply.
        if (onlyOneExpression) {
            currentExpression.applyOperationChecked(Operation.MULTIPLY)
            currentExpression.setCurrentText("1")
        }

        val maxOrder = assignOrder(currentExpression)
        steps.clear()

        // Each order number is used once. The matching term and its neighbour collapse into a term
        // that inherits the neighbour's order. For example, [2 ADD, 3 MULTIPLY, 4] becomes [2 ADD,
        // 12] and then [14].
        for (currentOrder in 1..maxOrder) {
            val size = currentExpression.units.size
            var i = 0
            while (i < size) {
                if (currentOrder == currentExpression.units[i].calculationOrder) {
                    val removeNext = currentExpression.units[i]
                    val expression = combine(removeNext, currentExpression.units[i + 1], saveStep)
                    // The result is inserted at i, and two removals at i+1 drop the consumed pair.
                    currentExpression.units.add(i, expression)
                    currentExpression.units.removeAt(i + 1)
                    currentExpression.units.removeAt(i + 1)
                    break
                }
                i++
            }
        }

        // A power still on the last term is applied after all operators.
        if (currentExpression.getFirstNode().hasPowers()) {
            val expression = power(currentExpression.getFirstNode(), 0, saveStep)
            currentExpression.units.clear()
            currentExpression.units.add(expression)
        }

        currentExpression.getFirstNode().simplify()
        currentExpression.isJustCalculated = true
        currentExpression.getFirstNode().selectAll(true)
        refreshDisplay(context)

        if (onlyOneExpression) {
            return false
        } else {
            // The snapshot is renumbered and copied into leftToEqualUnits, so the original terms
            // stay available alongside the result.
            assignOrder(savedExpression!!)
            reloadFromSaved()
            return true
        }
    }

    /**
     * Adds mainNumber to upNumber/downNumber rounded half-up to 9 places, strips trailing zeros
     * and applies the sign. For example, 1 plus 1/3 gives "1.333333333".
     */
    fun getResultText(): String {
        if (currentExpression.isJustCalculated && !currentExpression.isEmpty()) {
            val term = currentTerm()
            if (StringUtils.isEmptyOrNull(term.upNumber)) {
                return ""
            }

            val numerator = BigDecimal(term.upNumber)
            val denominator = BigDecimal(term.downNumber)
            val mainValue = if (StringUtils.isNotEmptyOrNull(term.mainNumber)) BigDecimal(term.mainNumber) else BigDecimal.ZERO
            val fractionValue = mainValue.add(numerator.divide(denominator, 9, BigDecimal.ROUND_HALF_UP)).stripTrailingZeros()
            val signedValue = if (term.isNegative) BigDecimal.ZERO.subtract(fractionValue) else fractionValue
            return signedValue.toPlainString()
        }

        return ""
    }

    /** Evaluates a nested expression into one reusable fraction value. */
    fun evaluateExpression(expressionToCalculate: Expression): FractionUnit {
        if (expressionToCalculate.units.isEmpty()) {
            return FractionUnit(Expression())
        }
        // restorePreviousResultOrInput changes the argument before it is cloned, and only the
        // clone changes after that. Steps are never recorded here.
        expressionToCalculate.restorePreviousResultOrInput()
        val calculationExpression = expressionToCalculate.clone()
        val currentSize = calculationExpression.units.size
        if (currentSize == 1) {
            calculationExpression.applyOperationChecked(Operation.MULTIPLY)
            calculationExpression.setCurrentText("1")
        }

        val ordersNumber = assignOrder(calculationExpression)
        for (currentOrder in 1..ordersNumber) {
            val size = calculationExpression.units.size
            var i = 0
            while (i < size) {
                if (currentOrder == calculationExpression.units[i].calculationOrder) {
                    val removeNext = calculationExpression.units[i]
                    val expression = combine(removeNext, calculationExpression.units[i + 1], false)
                    calculationExpression.units.add(i, expression)
                    calculationExpression.units.removeAt(i + 1)
                    calculationExpression.units.removeAt(i + 1)
                    break
                }
                i++
            }
        }

        if (calculationExpression.getFirstNode().hasPowers()) {
            val expression = power(calculationExpression.getFirstNode(), 0, false)
            calculationExpression.units.clear()
            calculationExpression.units.add(expression)
        }
        return calculationExpression.getFirstNode()
    }
}
