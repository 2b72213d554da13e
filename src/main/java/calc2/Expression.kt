/*
 * Models an editable calculator expression as an ordered list of FractionUnit terms, exactly one
 * of which is normally marked selected and receives input. Each editing entry point first clears
 * pending state (the left-of-equals units and the just-calculated flag), then edits the selected
 * unit or one of its nested up/down expressions, sometimes appending a new unit after an operator.
 * Parenthesis balance is kept as a running sum of opened minus closed counts across units. The
 * unit getters lazily create a unit when the list is empty, so reading them can change state.
 * toJson and the companion load round-trip the units, the left-to-equal units and the
 * just-calculated flag.
 */
package calc2

import errors.EmptyExpressionException
import errors.EvaluationException
import errors.LimitException
import app.util.StringUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

/**
 * Subclasses can override isLeftMode and isLegacyMode; isLeftMode is read by resetLeadingZero.
 */
open class Expression : Cloneable, Serializable {

    /**
     * Only this class can replace the list, though callers can still mutate its contents; the list
     * order is the order the terms are displayed and serialized.
     */
    var units: MutableList<FractionUnit> = mutableListOf()
        private set
    /**
     * Shown before " = " by toDisplayString and emptied by every resetPendingState call, so it
     * survives only until the next edit.
     */
    var leftToEqualUnits: MutableList<FractionUnit> = mutableListOf()
    /**
     * When true, the next commitPending wipes the whole expression before new input is applied.
     */
    var isJustCalculated: Boolean = false
    open val isLeftMode: Boolean = false
    open val isLegacyMode: Boolean = false

    /**
     * Reading this on an empty list adds and selects a new unit as a side effect.
     */
    private val lastUnit: FractionUnit
        get() {
            if (units.isEmpty()) {
                addNewUnit()
            }
            return units[units.size - 1]
        }

    /**
     * Returns the first selected unit; if none is selected, it selects the last unit and returns
     * that, so a selection always exists after reading it.
     */
    val currentUnit: FractionUnit
        get() {
            if (units.isEmpty()) {
                addNewUnit()
            }
            for (unit in units) {
                if (unit.isSelected) {
                    return unit
                }
            }
            selectLastUnit()
            return lastUnit
        }

    /**
     * Like the other unit getters, this creates a unit when the list is empty.
     */
    val firstUnit: FractionUnit
        get() {
            if (units.isEmpty()) {
                addNewUnit()
            }
            return units[0]
        }

    /**
     * Returns null when the selected unit is first or when no unit is selected.
     */
    private fun findUnitBeforeActive(): FractionUnit? {
        if (units.isEmpty()) {
            addNewUnit()
        }
        var previous: FractionUnit? = null
        for (unit in units) {
            if (unit.isSelected) {
                return previous
            }
            previous = unit
        }
        return null
    }

    /**
     * A unit whose parts do not match counts as invalid and makes applyOperationChecked throw.
     */
    private val isCurrentInvalid: Boolean
        get() = !currentUnit.hasEqualParts()

    /**
     * True only when the selected unit has no decimal point and no nested expression;
     * addDecimalPoint appends a point only in that case.
     */
    private val isPlainIntegerInput: Boolean
        get() = !currentUnit.mainNumber.contains(".") && !currentUnit.hasNestedExpression()

    private val hasNoDecimalPoint: Boolean
        get() = !currentUnit.mainNumber.contains(".")

    /**
     * Counts parentheses left open by units before the selected one. For example, units with
     * (opened 2, closed 0) and (0, 1) ahead of the selected third unit give 1.
     */
    private fun sumBeforeActive(): Int {
        var sum = 0
        for (unit in units) {
            if (unit.isSelected) {
                break
            }
            sum = sum + unit.openedParentheses - unit.closedParentheses
        }
        return sum
    }

    /**
     * Builds the left-to-equal units, then " = " only if there are any, then the current units.
     */
    fun toDisplayString(): String {
        val builder = StringBuilder()
        for (unit in leftToEqualUnits) {
            builder.append(unit.formatExpression())
        }
        if (!leftToEqualUnits.isEmpty()) {
            builder.append(" = ")
        }
        for (unit in units) {
            builder.append(unit.formatExpression())
        }
        return builder.toString()
    }

    /**
     * The stale-unit check runs before deselection, because it relies on the old selection to know
     * which unit is current.
     */
    fun selectByUuid(uuid: String) {
        removeStaleCurrent(uuid)
        deselectAll()
        for (unit in units) {
            if (unit.uuid == uuid) {
                unit.isSelected = true
                break
            }
        }
        for (unit in leftToEqualUnits) {
            if (unit.uuid == uuid) {
                unit.isSelected = true
                break
            }
        }
    }

    fun toPlainString(): String {
        val builder = StringBuilder()
        for (unit in units) {
            builder.append(unit.formatExpression())
        }
        return builder.toString()
    }

    /**
     * The new unit is built with this expression as its owner and becomes the only selected unit.
     */
    private fun addNewUnit() {
        val unit = FractionUnit(this)
        units.add(unit)
        selectUnit(unit)
    }

    fun setUpDigit(text: String) {
        resetPendingState()
        currentUnit.upExpression.currentUnit.appendPowerDigit(text)
    }

    /**
     * If the selected unit is last, nothing ends up selected, and the next currentUnit read
     * reselects the last unit.
     */
    private fun selectNextUnit() {
        for (unit in units) {
            if (!unit.isSelected) {
                continue
            }
            unit.isSelected = false
            val index = units.indexOf(unit)
            if (index < units.size - 1) {
                units[index + 1].isSelected = true
            }
            break
        }
    }

    /**
     * Net parenthesis balance of the whole expression; positive means closings are missing,
     * negative means there are extra closings.
     */
    fun totalValue(): Int {
        var sum = 0
        for (unit in units) {
            sum = sum + unit.openedParentheses - unit.closedParentheses
        }
        return sum
    }

    fun toggleSign() {
        commitPending()
        if (hasNoDecimalPoint) {
            currentUnit.clearDown()
        }
    }

    private fun isLastUnitActive(): Boolean {
        return lastUnit.isSelected
    }

    private fun selectLastUnit() {
        deselectAll()
        lastUnit.isSelected = true
    }

    /**
     * setCurrentText then recreates one empty selected unit through the currentUnit getter.
     */
    fun resetWithEmpty() {
        clearUnits()
        setCurrentText("")
    }

    fun deleteLeftDigit() {
        if (hasNoDecimalPoint) {
            resetPendingState()
            currentUnit.downExpression.tryDeleteDigit()
            currentUnit.clearZeroDigit()
        }
    }

    /**
     * Drops the current unit only when it is not the last one, is not the target and has an empty
     * main part, so switching away discards abandoned empty terms.
     */
    private fun removeStaleCurrent(uuid: String) {
        if (!isLastUnitActive() && currentUnit.uuid != uuid && currentUnit.isEmptyMain) {
            units.remove(currentUnit)
        }
    }

    /**
     * Removes every unit with an empty main part, whatever it holds.
     */
    private fun removeFlaggedUnits() {
        units.removeAll { unit -> unit.isEmptyMain }
    }

    private fun selectUnit(unit: FractionUnit) {
        deselectAll()
        unit.isSelected = true
    }

    private fun deselectAll() {
        deselectList(units)
        deselectList(leftToEqualUnits)
    }

    private fun deselectList(list: MutableList<FractionUnit>) {
        for (unit in list) {
            unit.isSelected = false
        }
    }

    /**
     * After pruning empty units, the last unit's trailing operator is cleared and the last unit is
     * selected; nested up/down expressions are reset the same way.
     */
    fun resetAll() {
        removeFlaggedUnits()
        lastUnit.operation = Operation.NONE
        selectLastUnit()
        for (unit in units) {
            unit.trimDecimalZeros()
            if (unit.hasNestedExpression()) {
                unit.upExpression.resetAll()
                unit.downExpression.resetAll()
            }
        }
    }

    /**
     * Despite the name, this closes a parenthesis on the selected unit. It returns false for
     * non-fraction units and throws when nothing is left open to close.
     */
    fun tryDeleteDigit(): Boolean {
        if (!currentUnit.isFraction()) {
            return false
        }
        resetPendingState()
        // Example: 1 open before the unit, and the unit has 0 opened and 0 closed, so the total is
        // 1 > 0 and one closing is added; a total of 0 throws.
        if (sumBeforeActive() + currentUnit.openedParentheses - currentUnit.closedParentheses <= 0) {
            throw EmptyExpressionException()
        }
        currentUnit.incrementClosedParentheses()
        return true
    }

    fun inputLeftDigit(newDigit: String) {
        resetPendingState()
        currentUnit.downExpression.currentUnit.appendPowerDigit(newDigit)
    }

    /**
     * Opens a parenthesis, adding an implicit multiply first when the selected last unit already
     * holds a value.
     */
    fun startMultiplication() {
        resetPendingState()
        // A negative balance means more closings than openings before the selection, which is
        // rejected.
        if (sumBeforeActive() < 0) {
            throw EmptyExpressionException()
        }
        // Only a non-empty last unit gets MULTIPLY and a new unit after it, so the new opening
        // goes on a fresh term; otherwise the current unit receives it.
        if (!currentUnit.isEmptyMain && isLastUnitActive()) {
            currentUnit.operation = Operation.MULTIPLY
            addNewUnit()
        }
        currentUnit.incrementOpenedParentheses()
    }

    /**
     * Starts a new term after an operator, but only when editing at the end of the list.
     */
    private fun addUnitIfOperating() {
        if (currentUnit.operation != Operation.NONE && isLastUnitActive()) {
            addNewUnit()
        }
    }

    /**
     * Branches are tried in order, so trailing structure (operator, closings and powers, percent,
     * nested parts) is removed before the digits of the main number.
     */
    fun handleDelete() {
        resetPendingState()
        // A blank trailing unit is dropped first, so the delete acts on the previous term.
        removeEmptyLast(true)
        when {
            // An operator on the last unit is undone before anything else on it.
            currentUnit.hasOperation() && isLastUnitActive() -> currentUnit.operation = Operation.NONE
            // A power at the current closing depth goes first, then a closing parenthesis, then a
            // power at depth 0.
            currentUnit.closedParentheses > 0 || currentUnit.hasPowers() -> {
                if (currentUnit.hasPower(currentUnit.closedParentheses)) {
                    currentUnit.removeLastCharAt(currentUnit.closedParentheses)
                } else if (currentUnit.closedParentheses > 0) {
                    currentUnit.decrementClosedParentheses()
                } else {
                    currentUnit.removeLastCharAt(0)
                }
            }
            currentUnit.isPercentage() -> currentUnit.setPercentage(false)
            currentUnit.downHasComplexValue() -> deleteCurrentUnit()
            currentUnit.hasUpExpressionNested() -> clearCurrentTerm()
            // For an empty main part, opened parentheses are removed first, and an operator on a
            // non-last empty unit goes next.
            currentUnit.isEmptyMain || "" == currentUnit.mainNumber -> when {
                currentUnit.openedParentheses > 0 -> currentUnit.decrementOpenedParentheses()
                currentUnit.isEmptyMain && currentUnit.hasOperation() && !isLastUnitActive() -> {
                    currentUnit.operation = Operation.NONE
                    removeEmptyLast(true)
                }
                else -> {
                    currentUnit.removeLastDigit()
                    resetLeadingZero()
                    removeEmptyLast(false)
                }
            }
            else -> {
                currentUnit.removeLastDigit()
                resetLeadingZero()
                removeEmptyLast(false)
            }
        }
    }

    /**
     * isJustCalculated is cleared before resetWithEmpty, because resetWithEmpty calls back into
     * commitPending through setCurrentText.
     */
    private fun commitPending() {
        if (isJustCalculated) {
            isJustCalculated = false
            resetWithEmpty()
        }
        resetPendingState()
    }

    /**
     * Applies only in left mode with one unit whose main number is empty or null and which has no
     * nested expression.
     */
    private fun resetLeadingZero() {
        if (isLeftMode && units.size == 1 && StringUtils.isEmptyOrNull(currentUnit.mainNumber) && !currentUnit.hasNestedExpression()) {
            currentUnit.setMainNumber("")
        }
    }

    fun multiplyLeftSide() {
        if (hasNoDecimalPoint) {
            resetPendingState()
            currentUnit.downExpression.startMultiplication()
            currentUnit.clearZeroDigit()
        }
    }

    /**
     * Called at the start of almost every edit, so a shown result line disappears once editing
     * resumes.
     */
    fun resetPendingState() {
        clearLeftUnits()
        isJustCalculated = false
    }

    fun multiplyUpSide() {
        if (hasNoDecimalPoint) {
            resetPendingState()
            currentUnit.upExpression.startMultiplication()
            currentUnit.clearZeroDigit()
        }
    }

    fun deleteUpDigit() {
        if (hasNoDecimalPoint) {
            resetPendingState()
            currentUnit.upExpression.tryDeleteDigit()
            currentUnit.clearZeroDigit()
        }
    }

    /**
     * True as soon as any unit has unequal parts; an empty list gives false.
     */
    fun hasIncompleteUnit(): Boolean {
        for (unit in units) {
            if (!unit.hasEqualParts()) {
                return true
            }
        }
        return false
    }

    fun deleteCurrentUnit() {
        resetPendingState()
        currentUnit.clearDownDigits()
        resetLeadingZero()
    }

    fun addDecimalPoint() {
        commitPending()
        if (isPlainIntegerInput) {
            currentUnit.appendDecimalPoint()
        }
    }

    /**
     * Example: opened totals of 3 and closed totals of 2 give a sum of 1, which throws
     * LimitException.
     */
    fun validateBalanced() {
        var sum = 0
        for (unit in units) {
            sum = sum + unit.openedParentheses - unit.closedParentheses
        }
        if (sum != 0) {
            throw LimitException()
        }
    }

    fun setCurrentDigit(text: String) {
        resetPendingState()
        currentUnit.appendPowerDigit(text)
    }

    fun tryOperation(operation: Operation): Boolean {
        return applyOperation(operation, false)
    }

    fun applyOperationForce(operation: Operation): Boolean {
        return applyOperation(operation, true)
    }

    fun hasNoUnits(): Boolean {
        return units.isEmpty()
    }

    /**
     * Removes the selected unit only when it has no operator, an empty main part, no opened
     * parentheses and no percent flag, and never the last remaining unit. If ignoreActive is
     * false, the selected last unit is kept.
     */
    private fun removeEmptyLast(ignoreActive: Boolean) {
        if (currentUnit.operation == Operation.NONE && currentUnit.isEmptyMain && currentUnit.openedParentheses == 0 && !currentUnit.isPercentage && units.size > 1) {
            if (ignoreActive || !isLastUnitActive()) {
                units.remove(currentUnit)
            }
        }
    }

    /**
     * Object.clone copies fields shallowly, so both unit lists are replaced with per-unit clones
     * below; if cloning fails, a fresh base Expression is emptied and used instead.
     */
    public override fun clone(): Expression {
        var clone: Expression
        try {
            clone = super.clone() as Expression
        } catch (ignored: CloneNotSupportedException) {
            clone = Expression()
            clone.resetWithEmpty()
        }

        clone.units = mutableListOf()
        for (unit in units) {
            clone.units.add(unit.clone())
        }
        clone.leftToEqualUnits = mutableListOf()
        for (unit in leftToEqualUnits) {
            clone.leftToEqualUnits.add(unit.clone())
        }
        return clone
    }

    fun containsUuid(uuid: String): Boolean {
        for (unit in units) {
            if (unit.uuid == uuid) {
                return true
            }
        }
        for (unit in leftToEqualUnits) {
            if (unit.uuid == uuid) {
                return true
            }
        }
        return false
    }

    /**
     * true routes the operation to the selected unit's upExpression and false routes it to its
     * downExpression; it applies only when the main number has no decimal point.
     */
    private fun applyOperation(operation: Operation, requireEnteredOperation: Boolean): Boolean {
        if (hasNoDecimalPoint) {
            val applied = (if (requireEnteredOperation) currentUnit.upExpression else currentUnit.downExpression)
                .applyOperationChecked(operation)
            if (applied) {
                clearLeftUnits()
                isJustCalculated = false
            }
            return applied
        }
        return false
    }

    /**
     * Sets an operator on the selected unit, or on the unit before it when the selected one is
     * empty, then moves input to the next term.
     */
    fun applyOperationChecked(operation: Operation): Boolean {
        if (isCurrentInvalid) {
            throw EvaluationException()
        }
        var target = currentUnit
        // An empty unit that already has an operator refuses a second one, and with no earlier
        // unit there is nothing to attach to.
        if (currentUnit.isEmptyMain) {
            if (currentUnit.operation != Operation.NONE) {
                return false
            }
            // For example, typing "+" on a blank trailing unit after "5" puts the operator on the
            // "5" unit.
            target = findUnitBeforeActive() ?: return false
        }
        resetPendingState()
        target.operation = operation
        if (operation == Operation.NONE) {
            return true
        }
        // At the end of the list a new unit is appended; in the middle, selection moves to the
        // following unit instead of inserting.
        if (isLastUnitActive()) {
            deselectAll()
            addUnitIfOperating()
        } else {
            selectNextUnit()
        }
        return true
    }

    /**
     * The keys written here must match those read by load; with includeLeftToEqual false, an empty
     * leftToEqualUnits array is still written.
     */
    fun toJson(includeLeftToEqual: Boolean): String {
        val json = JSONObject()
        val jsonUnits = JSONArray()
        var unit: FractionUnit
        for (fractionUnit in units) {
            unit = fractionUnit
            jsonUnits.put(unit.toJson2())
        }
        val jsonLeftUnits = JSONArray()
        if (includeLeftToEqual) {
            for (fractionUnit in leftToEqualUnits) {
                unit = fractionUnit
                jsonLeftUnits.put(unit.toJson2())
            }
        }
        json.put("leftToEqualUnits", jsonLeftUnits)
        json.put("justCalculated", this.isJustCalculated)
        json.put("expression", jsonUnits)
        return json.toString()
    }

    fun clearCurrentTerm() {
        resetPendingState()
        currentUnit.clearUpDigits()
        resetLeadingZero()
    }

    fun setCurrentText(newDigit: String) {
        commitPending()
        currentUnit.appendMainDigit(newDigit)
    }

    fun clearUnits() {
        units.clear()
        clearLeftUnits()
    }

    private fun clearLeftUnits() {
        leftToEqualUnits.clear()
    }

    /**
     * Closes every parenthesis that is still open by adding closings to the last unit, then
     * recurses into nested up/down expressions that already exist.
     */
    fun resetRecursively() {
        removeFlaggedUnits()
        val totalValue = totalValue()
        // Example: a total of 2 adds two closings. A zero or negative total runs no iterations, so
        // extra closings are left as they are.
        for (index in 0 until totalValue) {
            lastUnit.incrementClosedParentheses()
        }
        for (unit in units) {
            if (unit.hasNestedExpression()) {
                unit.peekUpExpression()?.resetRecursively()
                unit.peekDownExpression()?.resetRecursively()
            }
        }
    }

    fun negateCurrent() {
        commitPending()
        if (hasNoDecimalPoint) {
            currentUnit.clearUp()
        }
    }

    fun appendText(newDigit: String) {
        commitPending()
        if (hasNoDecimalPoint) {
            currentUnit.appendUpDigit(newDigit)
        }
    }

    /**
     * A "0" does not start a new term after an operator; any other digit does when editing at the
     * end.
     */
    fun inputDigit(newDigit: String) {
        commitPending()
        if ("0" != newDigit) {
            addUnitIfOperating()
        }
        if (hasNoDecimalPoint) {
            currentUnit.appendDownDigit(newDigit)
        }
    }

    fun toggleFlag() {
        resetPendingState()
        currentUnit.isNegative = !currentUnit.isNegative()
    }

    /**
     * Flips the sign of the upExpression's selected unit only when that nested expression exists
     * and its main part is dot-only.
     */
    fun toggleUpFlag() {
        if (currentUnit.peekUpExpression()?.currentUnit?.isMainDotOnly() == true) {
            resetPendingState()
            currentUnit.peekUpExpression()!!.currentUnit.isNegative =
                !currentUnit.peekUpExpression()!!.currentUnit.isNegative()
        }
    }

    fun toggleDownFlag() {
        if (currentUnit.peekDownExpression()?.currentUnit?.isMainDotOnly() == true) {
            resetPendingState()
            currentUnit.peekDownExpression()!!.currentUnit.isNegative =
                !currentUnit.peekDownExpression()!!.currentUnit.isNegative()
        }
    }

    /**
     * Percent applies only to a non-empty unit that is not already a percentage and has no powers.
     */
    fun setCurrentUnitPercentage() {
        if (!currentUnit.isEmptyMain && !currentUnit.isPercentage() && !currentUnit.hasPowers()) {
            clearLeftUnits()
            isJustCalculated = false
            currentUnit.setPercentage(true)
        }
    }

    /**
     * Sets the closed power "2" on the main part or on the selected unit of the up/down
     * expression; any other part is ignored.
     */
    fun markPartResult(part: ExpressionPart) {
        resetPendingState()
        when (part) {
            ExpressionPart.MAIN -> currentUnit.setClosedPower("2")
            ExpressionPart.UP -> currentUnit.upExpression.currentUnit.setClosedPower("2")
            ExpressionPart.DOWN -> currentUnit.downExpression.currentUnit.setClosedPower("2")
            else -> return
        }
    }

    companion object {

        /**
         * Replaces the existing units with the parsed ones; units are rebuilt with this expression
         * as owner. Missing keys make the JSON getters throw.
         */
        fun load(
            expression: Expression,
            json: JSONObject,
            includeLeftToEqual: Boolean
        ) {
            expression.isJustCalculated = json.getBoolean("justCalculated")
            val jsonUnits = json.getJSONArray("expression")
            expression.units.clear()
            var index = 0
            val unitCount = jsonUnits.length()
            while (index < unitCount) {
                val jsonUnit = jsonUnits.getJSONObject(index)
                val unit = FractionUnit.FACTORY.fromJson2(jsonUnit, expression)
                expression.units.add(unit)
                index++
            }
            // When includeLeftToEqual is false, the existing leftToEqualUnits are kept unchanged
            // rather than cleared.
            if (includeLeftToEqual) {
                val jsonLeftUnits = json.getJSONArray("leftToEqualUnits")
                expression.leftToEqualUnits = mutableListOf()
                val leftUnitCount = jsonLeftUnits.length()
                index = 0
                while (index < leftUnitCount) {
                    val jsonUnit = jsonLeftUnits.getJSONObject(index)
                    val unit = FractionUnit.FACTORY.fromJson2(jsonUnit, expression)
                    expression.leftToEqualUnits.add(unit)
                    index++
                }
            }
        }
    }

}
