/*
 * Evaluates fraction expressions held in one shared ExpressionVO by repeatedly replacing an
 * adjacent pair of units with their combined value, in an order set by parenthesis depth and
 * operator precedence. The public calculate validates the input and takes a snapshot in
 * clonedExpression. It then numbers the pairs with setCalculationOrder and merges them one by one
 * through the private calculate. That method resolves complex fractions, leading powers and
 * percentages, then does exact BigInteger arithmetic and reduces by the gcd. When withSolution is
 * set, each step is appended to solution as a SolutionVO. A division by zero restores the snapshot
 * before throwing, and justCalculateAndGetResult runs the same merge loop on a copy for nested
 * numerator and denominator expressions.
 */
package com.ba.fractioncalculator.service

import android.content.Context

import com.ba.fractioncalculator.AppConsts.ONE_HUNDRED
import com.ba.fractioncalculator.exception.DivisionByZeroException
import com.ba.fractioncalculator.exception.FractionNotCompletedException
import com.ba.fractioncalculator.exception.ParenthesesNotCompletedException
import com.ba.fractioncalculator.exception.PercentageNotAllowedException
import com.ba.fractioncalculator.service.vo.ExpressionInUnitVO
import com.ba.fractioncalculator.service.vo.ExpressionVO
import com.ba.fractioncalculator.service.vo.Operation
import com.ba.fractioncalculator.service.vo.SolutionVO
import com.ba.fractioncalculator.service.vo.UnitVO
import com.ba.fractioncalculator.settings.SettingsUtils
import com.ba.fractioncalculator.utils.StringUtils

import java.math.BigDecimal
import java.math.BigInteger
import java.math.BigInteger.ONE
import java.math.BigInteger.ZERO

import org.json.JSONException
import org.json.JSONObject

class FractionCalculatorService {

    /**
     * Working expression that the public calculate mutates in place; after a calculation its first
     * unit holds the answer.
     */
    val expression: ExpressionVO
    /**
     * Steps recorded when withSolution is true; cleared at the start of each public calculate.
     */
    var solution: MutableList<SolutionVO>
    /**
     * Snapshot taken before evaluation; restoreExpression copies its units back, and on a
     * successful calculation it becomes leftToEqualUnits. restoreLeftToEqualExpression sets it
     * back to null.
     */
    var clonedExpression: ExpressionVO? = null

    init {
        solution = mutableListOf()
        expression = ExpressionVO()
        expression.resetExpression()
    }

    /**
     * Combines two adjacent units with the left unit's operation; the result takes the right
     * unit's operation, order and powers, so it can stand in for both units in the list.
     */
    @Throws(DivisionByZeroException::class, FractionNotCompletedException::class, PercentageNotAllowedException::class)
    private fun calculate(leftUnit: UnitVO, rightUnit: UnitVO, withSolution: Boolean): UnitVO {
        // A percentage may only be the right operand, so for example "50% + 3" throws here.
        if (leftUnit.isPercentage) {
            throw PercentageNotAllowedException()
        }

        val calcResultUnitVO: UnitVO = UnitVO(ExpressionVO())
        val solutionVO: SolutionVO = SolutionVO()
        //if solution is needed
        if (withSolution && shouldAddExtraOriginalUnitInSolution(leftUnit, rightUnit)) {
            // The untouched units are kept only when complex fractions or powers before
            // parentheses are about to be rewritten, so the step can show the form before
            // simplification.
            if (leftUnit.isOriginal) {
                solutionVO.longLeftUnit = leftUnit.clone()
            }
            if (rightUnit.isOriginal) {
                solutionVO.longRightUnit = rightUnit.clone()
            }
        }

        // These calls rewrite leftUnit and rightUnit themselves, not copies; the clones below are
        // taken after the rewrite.
        calculateComplexFractions(leftUnit)
        calculateComplexFractions(rightUnit)

        var left = leftUnit.clone()
        var right = rightUnit.clone()
        // A power at position 0 is applied to the clone before combining, so a unit 2^3 enters the
        // arithmetic as 8.
        left = if (left.hasPowerAt(0)) power(left, 0, false) else left
        right = if (right.hasPowerAt(0)) power(right, 0, false) else right

        //if solution is needed
        if (withSolution) {
            solutionVO.leftUnit = left.clone()
            solutionVO.rightUnit = right.clone()
        }

        left.normalizeFractionNegatives()
        right.normalizeFractionNegatives()

        var upPart = ZERO
        var downPart = ZERO
        var upPartAsBigInteger = ZERO
        var downPartAsBigInteger = ZERO

        // Both units are reduced unless both are fractions with equal denominator strings: 2/4 +
        // 1/4 stays as it is, while 2/4 + 1/3 becomes 1/2 + 1/3.
        if (shouldReduceFractions(left, right)) {
            left.reduceFraction()
            right.reduceFraction()
        }

        // The right operand is read into separate variables so the percentage branch can replace
        // them with scaled values without changing right.
        upPartAsBigInteger = right.getUpPartWithMainAsBigInteger()
        downPartAsBigInteger = right.getDownPartWithMainAsBigInteger()
        //for percentage
        if (right.isPercentage) {
            // For × and ÷ a percentage is its value over 100, so 3 × 50% uses 50/100.
            if (Operation.MULTIPLY == left.operation || Operation.DIVIDE == left.operation) {
                upPartAsBigInteger = right.getUpPartWithMainAsBigInteger()
                downPartAsBigInteger = right.getDownPartWithMainAsBigInteger().multiply(ONE_HUNDRED)
            } else {
                // For + and − the percentage becomes that share of the left value: 40 + 25% uses
                // 40·25 / (1·100) = 1000/100, so the sum comes out as 50.
                upPartAsBigInteger = left.getUpPartWithMainAsBigInteger().multiply(right.getUpPartWithMainAsBigInteger())
                downPartAsBigInteger = left.getDownPartWithMainAsBigInteger().multiply(right.getDownPartWithMainAsBigInteger()).multiply(ONE_HUNDRED)
                // a share of the left value: its sign comes from both
                right.isNegative = left.isNegative != right.isNegative
                // This reduced unit only feeds the solution record; the arithmetic below uses the
                // unreduced scaled values, and the final gcd reduces them.
                val percentageUnitVO = UnitVO(ExpressionVO())
                //percentage calculation part
                var gcd: BigInteger = gcd(upPartAsBigInteger, downPartAsBigInteger)
                percentageUnitVO.setUpExpressionSingleValue(upPartAsBigInteger.divide(gcd).toString())
                percentageUnitVO.setDownExpressionSingleValue(downPartAsBigInteger.divide(gcd).toString())
                percentageUnitVO.isNegative = right.isNegative
                percentageUnitVO.extractMainPart()
                //if solution is needed
                if (withSolution) {
                    solutionVO.percentageEqualUnit = percentageUnitVO
                }
            }
        }
        // A zero denominator on either side restores the caller's original units before the
        // exception propagates.
        if (left.getDownPartWithMainAsBigInteger() == ZERO
            || right.getDownPartWithMainAsBigInteger() == ZERO) {
            restoreExpression()
            throw DivisionByZeroException()
        }
        when (left.operation) {
            // Both numerators are scaled to the least common multiple of the denominators, and
            // signs are applied to them before summing. For −1/4 + 1/6 the LCM is 12, −3 + 2 = −1,
            // and the result is stored as numerator 1 with the negative flag.
            Operation.ADD -> {
                // first we need least common denominator
                downPart = leastCommonMultiple(left.getDownPartWithMainAsBigInteger(), downPartAsBigInteger)
                // from here we calculate each fraction and then we can add numerators
                upPart = downPart.divide(left.getDownPartWithMainAsBigInteger()).multiply(left.getUpPartWithMainAsBigInteger())
                // Uses the possibly scaled right denominator, so a percentage enters the sum with
                // its ×100 denominator.
                val
                        rightUpValue: BigInteger = downPart.divide(downPartAsBigInteger).multiply(upPartAsBigInteger)
                if (left.isNegative) {
                    upPart = ZERO.subtract(upPart)
                }
                if (right.isNegative) {
                    upPart = upPart.subtract(rightUpValue)
                } else {
                    upPart = upPart.add(rightUpValue)
                }
                if (upPart < ZERO) {
                    calcResultUnitVO.isNegative = true
                    upPart = upPart.negate()
                }
            }

            // Mirrors ADD with the right value's sign flipped: 1/2 − (−1/3) gives LCM 6 and 3 + 2
            // = 5, so 5/6.
            Operation.MINUS -> {
                // first we need least common denominator
                downPart = leastCommonMultiple(left.getDownPartWithMainAsBigInteger(), downPartAsBigInteger)
                // from here we calculate each fraction and then we can add numerators
                upPart = downPart.divide(left.getDownPartWithMainAsBigInteger()).multiply(left.getUpPartWithMainAsBigInteger())
                var rightUpValue: BigInteger = downPart.divide(downPartAsBigInteger).multiply(upPartAsBigInteger)
                if (left.isNegative) {
                    upPart = ZERO.subtract(upPart)
                }
                if (right.isNegative) {
                    upPart = upPart.add(rightUpValue)
                } else {
                    upPart = upPart.subtract(rightUpValue)
                }
                if (upPart < ZERO) {
                    calcResultUnitVO.isNegative = true
                    upPart = upPart.negate()
                }
            }

            Operation.MULTIPLY -> {
                val
                // upPart and downPart are still ZERO here, so adding the pair just assigns them.
                pair: Pair<BigInteger, BigInteger> = multiply(left, right, calcResultUnitVO, upPartAsBigInteger, downPartAsBigInteger)
                upPart = upPart.add(pair.first)
                downPart = downPart.add(pair.second)
            }

            // Multiplies by the reciprocal: 2/3 ÷ 4/5 gives 2·5 = 10 over 3·4 = 12, later reduced
            // by gcd 2 to 5/6.
            Operation.DIVIDE -> {
                if (left.isNegative != right.isNegative) {
                    calcResultUnitVO.isNegative = true
                }
                // A zero numerator on the right would become a zero denominator after inversion,
                // so it is rejected after restoring the expression.
                if (upPartAsBigInteger == ZERO) {
                    restoreExpression()
                    throw DivisionByZeroException()
                }
                upPart = left.getUpPartWithMainAsBigInteger().multiply(downPartAsBigInteger)
                downPart = left.getDownPartWithMainAsBigInteger().multiply(upPartAsBigInteger)
            }

            else -> {}
        }
        // For a zero numerator the gcd is 1, so 1/2 − 1/2 ends as 0/2 and not 0/1.
        var gcd: BigInteger = gcd(upPart, downPart)
        calcResultUnitVO.setUpExpressionSingleValue(upPart.toString())
        calcResultUnitVO.setDownExpressionSingleValue(downPart.toString())
        // Inheriting the right unit's operation and order links the result to the unit after it,
        // just as the right unit was linked.
        calcResultUnitVO.operation = right.operation
        calcResultUnitVO.calculationOrder = right.calculationOrder
        calcResultUnitVO.isOriginal = false

        //if solution is needed
        if (withSolution && !ONE.equals(gcd)) {
            solutionVO.tempResultUnit = calcResultUnitVO.clone()
            solutionVO.resultGcd = gcd
        }

        calcResultUnitVO.setUpExpressionSingleValue(upPart.divide(gcd).toString())
        calcResultUnitVO.setDownExpressionSingleValue(downPart.divide(gcd).toString())
        calcResultUnitVO.normalizeNegative()
        // Opening parentheses come from the left original and closing ones from the right
        // original, so the merged unit spans the same brackets as the pair.
        calcResultUnitVO.openedParenthesis = leftUnit.openedParenthesis
        calcResultUnitVO.closedParenthesis = rightUnit.closedParenthesis
        // The powers map is copied so the result does not share it with the right clone.
        calcResultUnitVO.powers = HashMap(right.powers)
        calcResultUnitVO.removeRedundantParenthesisOnSameUnit()
        //if solution is needed
        if (withSolution) {
            solutionVO.setResult(calcResultUnitVO.clone())
            solution.add(solutionVO)
        }
        return calcResultUnitVO
    }

    /**
     * When a side is a whole expression, it is evaluated with justCalculateAndGetResult and the
     * unit becomes a simple fraction by (a/b)/(c/d) = (a·d)/(b·c). The unit's sign flips when
     * exactly one side is negative, and the powers on each side's first unit are cleared after the
     * rewrite.
     */
    @Throws(DivisionByZeroException::class, FractionNotCompletedException::class, PercentageNotAllowedException::class)
    private fun calculateComplexFractions(unit: UnitVO) {
        if (unit.isComplexFraction()) {
            val upExpressionVO = unit.upExpressionVO
            var upResultUnitVO: UnitVO
            if (upExpressionVO == null) {
                upResultUnitVO = UnitVO(ExpressionVO())
            } else {
                upResultUnitVO = justCalculateAndGetResult(upExpressionVO)
            }
            val downExpressionVO = unit.downExpressionVO
            var downResultUnitVO: UnitVO
            if (downExpressionVO == null) {
                downResultUnitVO = UnitVO(ExpressionVO())
            } else {
                downResultUnitVO = justCalculateAndGetResult(downExpressionVO)
            }
            if (upResultUnitVO.isNegative != downResultUnitVO.isNegative) {
                unit.isNegative = !unit.isNegative
            }
            unit.setUpExpressionSingleValue(upResultUnitVO.getUpPartWithMainAsBigInteger().multiply(downResultUnitVO.getDownPartWithMainAsBigInteger()).toString())
            unit.setDownExpressionSingleValue(upResultUnitVO.getDownPartWithMainAsBigInteger().multiply(downResultUnitVO.getUpPartWithMainAsBigInteger()).toString())
            unit.getOrCreateUpExpressionVO().firstUnit.powers = HashMap()
            unit.getOrCreateDownExpressionVO().firstUnit.powers = HashMap()
        }
    }

    /**
     * Appends the same unit objects, not copies, so later edits to the working expression also
     * reach the source's units.
     */
    private fun copyUnitsFromExpression(expression: ExpressionVO) {
        for (unitVO in expression.units) {
            this.expression.units.add(unitVO)
        }
    }

    /**
     * Replaces leftToEqualUnits with the snapshot's units; clonedExpression must be set, which the
     * public calculate does before calling this.
     */
    private fun extractCurrentExpressionIntoLeftToEqual() {
        expression.leftToEqualUnits = ArrayList()
        for (unitVO in this.clonedExpression!!.units) {
            expression.leftToEqualUnits.add(unitVO)
        }
    }

    /**
     * With a zero numerator it returns 1, so 0/d stays as it is and a zero gcd is never used as a
     * divisor.
     */
    private fun gcd(n: BigInteger, d: BigInteger): BigInteger {
        val gcd: BigInteger
        if (ZERO == n) {
            gcd = ONE
        } else {
            gcd = n.gcd(d)
        }
        return gcd
    }

    /**
     * The answer only after isJustCalculated is set; before that it is just the first unit being
     * edited.
     */
    private val calculatedResult: UnitVO
        get() = expression.firstUnit

    /**
     * Euclid's algorithm by remainders: (12, 18) goes through (18, 12), (12, 6) and (6, 0), and
     * returns 6.
     */
    private fun greatestCommonFactor(a: BigInteger, b: BigInteger): BigInteger {
        var a: BigInteger = a
        var b: BigInteger = b
        while (true) {
            val temp: BigInteger = a
            a = b
            if (a <= ZERO) return temp
            b = temp.remainder(a)
        }
    }

    /**
     * Divides before multiplying to keep the intermediate small: lcm(4, 6) = 4 × (6 / 2) = 12.
     */
    private fun leastCommonMultiple(a: BigInteger, b: BigInteger): BigInteger {
        return a.multiply(b.divide(greatestCommonFactor(a, b)))
    }

    /**
     * Multiplies numerators together and denominators together without reducing, using the passed
     * right values so a scaled percentage applies. The negative flag is set only when the signs
     * differ and is otherwise left untouched.
     */
    private fun multiply(
        left: UnitVO,
        right: UnitVO,
        calcResultUnitVO: UnitVO,
        rightUpPartAsBigInteger: BigInteger,
        rightDownPartAsBigInteger: BigInteger
    ): Pair<BigInteger, BigInteger> {

        if (left.isNegative != right.isNegative) {
            calcResultUnitVO.isNegative = true
        }

        return Pair(
            left.getUpPartWithMainAsBigInteger().multiply(rightUpPartAsBigInteger),
            left.getDownPartWithMainAsBigInteger().multiply(rightDownPartAsBigInteger)
        )
    }

    private fun normalizeParenthesis(expression: ExpressionVO) {
        for (unitVO in expression.units) {
            unitVO.removeRedundantParenthesisOnSameUnit()
        }
    }

    /**
     * Raises the unit to the power stored at the given position by repeated pairwise calculate
     * calls, with the original unit as the right operand. The operation is forced to MULTIPLY so
     * each step multiplies, and the percentage flag is cleared because calculate rejects a
     * percentage on the left. Both are restored afterwards.
     */
    @Throws(DivisionByZeroException::class, FractionNotCompletedException::class, PercentageNotAllowedException::class)
    private fun power(unitVO: UnitVO, position: Int, withSolution: Boolean): UnitVO {
        var result: UnitVO = unitVO

        val wasPercentage: Boolean = result.isPercentage
        val operation = result.operation
        val powerParam: String = result.getPowerAt(position)
        result.operation = Operation.MULTIPLY
        result.isPercentage = false
        result.removePowerAt(position)
        val solutionVO = SolutionVO()

        //if solution is needed
        if (withSolution) {
            solutionVO.leftUnit = result.clone()
            solutionVO.leftUnit.setPower(0, powerParam)
            solutionVO.leftUnit.operation = Operation.NONE
            solutionVO.onlyLeftUnit = true
        }

        // Power 0 turns the unit into a plain positive 1 with empty numerator and denominator
        // expressions.
        if (powerParam.equals("0")) {
            result.mainNumber = "1"
            result.isNegative = false
            result.upExpressionVO = ExpressionInUnitVO()
            result.downExpressionVO = ExpressionInUnitVO()
        } else if (!powerParam.equals("1")) {
            // repeated multiplication by the base, power - 1 times
            val powerAsInteger: Int = powerParam.toInt()
            for (i in 0..powerAsInteger - 2) {
                result = calculate(result, unitVO, false)
            }
        }
        result.isPercentage = wasPercentage
        result.operation = operation
        //if solution is needed
        if (withSolution) {
            solutionVO.setResult(result)
            solution.add(solutionVO)
        }
        return result
    }

    /**
     * Numbers units 1, 2, 3, … from the deepest parenthesis level up, with × and ÷ before + and −
     * within a level, left to right, and returns the last number given. A unit's operation links
     * it to the next unit: in "1 +", "2 ×", "3" the "2 ×" unit gets 1 and "1 +" gets 2.
     */
    private fun setCalculationOrder(expression: ExpressionVO): Int {
        var iter: Int = 0
        var i: Int = setParenthesisLevelsAndReturnMaxLevel(expression)
        while (i >= 0) {
            for (unitVO in expression.units) {
                if (unitVO.parenthesisLevel == i && (Operation.MULTIPLY == unitVO.operation || Operation.DIVIDE == unitVO.operation)) {
                    iter++
                    unitVO.calculationOrder = iter
                }
            }
            for (unitVO in expression.units) {
                if (unitVO.parenthesisLevel == i && (Operation.ADD == unitVO.operation || Operation.MINUS == unitVO.operation)) {
                    iter++
                    unitVO.calculationOrder = iter
                }
            }
            i--
        }
        return iter
    }

    /**
     * Keeps a running depth of opened minus closed parentheses and stores it only on units that
     * have an operation. In "(1 +", "2) ×", "3" the + is at level 1 and the × is at level 0, so
     * the maximum level is 1.
     */
    private fun setParenthesisLevelsAndReturnMaxLevel(expression: ExpressionVO): Int {
        normalizeParenthesis(expression)
        var maxLevel: Int = 0
        var helper: Int = 0
        for (unitVO in expression.units) {
            if (unitVO.hasOperation()) {
                helper = helper + unitVO.openedParenthesis - unitVO.closedParenthesis
                unitVO.parenthesisLevel = helper
                if (helper > maxLevel) {
                    maxLevel = helper
                }
            }
        }
        return maxLevel
    }

    private fun shouldAddExtraOriginalUnitInSolution(leftUnit: UnitVO, rightUnit: UnitVO): Boolean {
        return leftUnit.isComplexFraction()
                || rightUnit.isComplexFraction()
                || leftUnit.hasPowerBeforeParentheses()
                || rightUnit.hasPowerBeforeParentheses()
    }

    private fun shouldReduceFractions(left: UnitVO, right: UnitVO): Boolean {
        if (!left.isFraction()) {
            return true
        }
        if (!right.isFraction()) {
            return true
        }
        if (!left.getDownFractionSingleValue().equals(right.getDownFractionSingleValue())) {
            return true
        }
        return false
    }

    /**
     * Acts only right after a calculation; the setting chooses the mixed form, with the whole part
     * extracted, or the improper form.
     */
    fun adaptMixedFractionResult(context: Context) {
        if (expression.isJustCalculated) {
            if (SettingsUtils.isMixedResult(context)) {
                expression.firstUnit.extractMainPart()
            } else {
                expression.firstUnit.includeMainPartInFractionOnlyIfMixedFraction()
            }
        }
    }

    @Throws(
        DivisionByZeroException::class,
        ParenthesesNotCompletedException::class,
        FractionNotCompletedException::class,
        PercentageNotAllowedException::class
    )
    /**
     * Returns true only when a multi-unit expression was evaluated. A single complete unit is
     * still evaluated as "unit × 1", so its powers and complex fractions resolve, but it returns
     * false and its snapshot is not saved as leftToEqual.
     */
    fun calculate(context: Context, withSolution: Boolean): Boolean {
        var result: Boolean = true
        if (expression.units.isEmpty()) {
            return false
        }

        expression.validateParenthesesCompletion()

        expression.normalize()

        // Every unit except the last must carry an operation; otherwise the input is incomplete
        // and nothing is calculated.
        for (iter in 0..expression.units.size - 2) {
            if (iter < expression.units.size - 1 && expression.units[iter].operation == Operation.NONE) {
                return false
            }
        }

        expression.validateParenthesesCompletion()

        // A lone unit that is empty or still has a pending operation, such as "5 +", cannot be
        // evaluated.
        if (expression.units.size == 1 && (expression.firstUnit.hasOperation() || expression.firstUnit.isEmpty())) {
            return false
        }

        // The snapshot is taken before the "× 1" padding, so restoreExpression brings back exactly
        // what the user entered.
        clonedExpression = expression.clone()
        if (expression.units.size == 1) {
            expression.setOperation(Operation.MULTIPLY)
            expression.appendMainDigit("1")
            result = false
        }

        // Orders are assigned once; merging a pair keeps the other units' orders, so looking up 1,
        // 2, … in turn finds the next pair in the shrinking list.
        val maxCalculationOrder: Int = setCalculationOrder(expression)
        solution.clear()
        var iter: Int = 1
        while (maxCalculationOrder >= iter) {
            for (index: Int in expression.units.indices) {
                if (iter == expression.units[index].calculationOrder) {
                    // The result is inserted at index, which shifts the pair to index+1 and
                    // index+2, so removing index+1 twice deletes both. The break is needed because
                    // the indices have changed.
                    expression.units.add(index, calculate(expression.units[index], expression.units[index + 1], withSolution))
                    expression.units.removeAt(index + 1)
                    expression.units.removeAt(index + 1)
                    break
                }
            }
            iter++
        }
        // A power still on the final unit, for example one after a closing parenthesis, is applied
        // last.
        if (expression.firstUnit.hasPower()) {
            val temp: UnitVO = power(expression.firstUnit, 0, withSolution)
            expression.units.clear()
            expression.units.add(temp)
        }
        expression.firstUnit.extractMainPart()
        expression.isJustCalculated = true
        expression.firstUnit.selected = true
        adaptMixedFractionResult(context)
        // The original input is numbered again and kept as leftToEqualUnits.
        if (result) {
            setCalculationOrder(clonedExpression!!)
            extractCurrentExpressionIntoLeftToEqual()
        }
        return result
    }

    /**
     * Computes whole part + numerator/denominator at 9 decimal places rounded half up, then drops
     * trailing zeros and applies the sign: 1 2/3 gives 1.666666667 and 1/4 gives 0.25. It returns
     * an empty string unless a result exists. toPlainString keeps 100 from appearing as 1E+2 after
     * stripTrailingZeros.
     */
    fun getResultInDecimals(): String {
        if (!expression.isJustCalculated || expression.isEmpty()) return ""
        val unitVO: UnitVO = calculatedResult
        if (StringUtils.isEmpty(unitVO.getUpFractionSingleValue())) return ""
        val uppersBigDecimal = BigDecimal(unitVO.getUpFractionSingleValue())
        val downwardsBigDecimal = BigDecimal(unitVO.getDownFractionSingleValue())
        val zeroBigDecimal = BigDecimal.ZERO
        val mainNumberBigDecimal: BigDecimal = if (StringUtils.isNotEmpty(unitVO.mainNumber)) BigDecimal(unitVO.mainNumber) else zeroBigDecimal
        val uppersDividedDownwards: BigDecimal = uppersBigDecimal.divide(downwardsBigDecimal, 9, BigDecimal.ROUND_HALF_UP)
        var result: BigDecimal = mainNumberBigDecimal.add(uppersDividedDownwards)
        result = result.stripTrailingZeros() //remove trailing zeros
        if (unitVO.isNegative) {
            result = BigDecimal.ZERO.subtract(result) //reverse minus
        }
        return result.toPlainString() //remove scientific notation
    }

    /**
     * Evaluates with the same merge loop as the public calculate, but on a clone, without
     * validation, snapshot or solution steps; the input itself is still normalized in place. Empty
     * input returns a fresh unit.
     */
    @Throws(DivisionByZeroException::class, FractionNotCompletedException::class, PercentageNotAllowedException::class)
    fun justCalculateAndGetResult(expressionToCalculate: ExpressionVO): UnitVO {
        if (expressionToCalculate.units.isEmpty()) return UnitVO(ExpressionVO())
        var expressionClon: ExpressionVO
        expressionToCalculate.normalize()
        expressionClon = expressionToCalculate.clone()
        if (expressionClon.units.size == 1) {
            expressionClon.setOperation(Operation.MULTIPLY)
            expressionClon.appendMainDigit("1")
        }
        val maxCalculationOrder: Int = setCalculationOrder(expressionClon)
        var iter: Int = 1
        while (maxCalculationOrder >= iter) {
            for (index: Int in expressionClon.units.indices) {
                if (iter == expressionClon.units[index].calculationOrder) {
                    expressionClon.units.add(index, calculate(expressionClon.units[index], expressionClon.units[index + 1], false))
                    expressionClon.units.removeAt(index + 1)
                    expressionClon.units.removeAt(index + 1)
                    break
                }
            }
            iter++
        }
        if (expressionClon.firstUnit.hasPower()) {
            val temp = power(expressionClon.firstUnit, 0, false)
            expressionClon.units.clear()
            expressionClon.units.add(temp)
        }
        return expressionClon.firstUnit
    }

    /**
     * Puts the snapshot's units back; without a snapshot the expression is left empty.
     */
    fun restoreExpression() {
        expression.clearAllUnits()
        clonedExpression?.let { copyUnitsFromExpression(it) }
        expression.isJustCalculated = false
    }

    /**
     * An empty string leaves the expression unchanged, and malformed JSON makes the JSONObject
     * constructor throw JSONException.
     */
    @Throws(JSONException::class)
    fun restoreExpressionFromJson(expressionAsJsonString: String) {
        if (StringUtils.isNotEmpty(expressionAsJsonString)) {
            ExpressionVO.fromJson(expression, JSONObject(expressionAsJsonString), false)
        }
    }

    /**
     * Loads the source's leftToEqualUnits as the working units and drops the snapshot, so
     * restoreExpression before the next calculation would leave the expression empty.
     */
    fun restoreLeftToEqualExpression(sourceExpression: ExpressionVO) {
        this.expression.clearAllUnits()
        this.clonedExpression = null
        for (unitVO in sourceExpression.leftToEqualUnits) {
            this.expression.units.add(unitVO)
        }
        this.expression.isJustCalculated = false
    }
}
