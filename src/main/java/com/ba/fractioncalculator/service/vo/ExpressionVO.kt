/*
 * ExpressionVO holds a calculator expression as an ordered list of UnitVO entries, exactly one of
 * which is normally selected and acts as the cursor for input. Digit, operation, parenthesis,
 * sign, power and delete calls are routed to the selected unit, or into that unit's up and down
 * ExpressionVO when editing a fraction's numerator or denominator. After a calculation,
 * leftToEqualUnits keeps the units shown before " = " and isJustCalculated marks that state.
 * expressionChanged clears both, and checkAndEraseCurrentExpression wipes the whole expression on
 * the next digit entry. normalize and closeAllParentheses recurse through fraction parts, and
 * toJsonString and fromJson round-trip the units, leftToEqualUnits and the flag.
 */
package com.ba.fractioncalculator.service.vo

import com.ba.fractioncalculator.exception.FractionNotCompletedException
import com.ba.fractioncalculator.exception.ParenthesesNotCompletedException
import com.ba.fractioncalculator.exception.ParenthesisNotAllowedException
import com.ba.fractioncalculator.utils.StringUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

open class ExpressionVO : Cloneable, Serializable {
  /**
   * Replaced with deep copies in clone; outside callers can read and mutate the list but cannot
   * swap it.
   */
  var units = mutableListOf<UnitVO>()
    private set
  /**
   * Units rendered before " = "; they can be selected by uuid but are not edited by the input
   * methods.
   */
  var leftToEqualUnits = mutableListOf<UnitVO>()
  /**
   * True right after a result is shown; the next digit, decimal or fraction digit then resets the
   * expression instead of appending.
   */
  var isJustCalculated = false
  open var isInFractionExpression = false
  open var setMainToDefaultValueIfUnitsAreEmpty = false

  /**
   * New units receive this expression as owner and immediately take the selection.
   */
  private fun addNewUnit() {
    val unit = UnitVO(this)
    units.add(unit)
    setSelectedUnit(unit)
  }

  /**
   * Starts the next operand only when the cursor is on the last unit and that unit already carries
   * an operation, as in "2 +" followed by a digit.
   */
  private fun checkAndAddNewUnit() {
    if (getCurrentUnit().operation != Operation.NONE && selectedUnitIsLast()) addNewUnit()
  }

  /**
   * isJustCalculated is cleared before resetExpression because resetExpression calls
   * appendMainDigit, which comes back here; with the flag still set that would recurse.
   */
  private fun checkAndEraseCurrentExpression() {
    if (isJustCalculated) {
      isJustCalculated = false
      resetExpression()
    }
    expressionChanged()
  }

  /**
   * Drops the selected unit when it holds nothing at all and is not the only unit; with
   * removeLastUnit false a trailing empty unit is kept as the input slot. After removal no unit is
   * selected, so getCurrentUnit falls back to the last one.
   */
  private fun checkAndRemoveCurrentEmptyUnit(removeLastUnit: Boolean) {
    if (getCurrentUnit().operation == Operation.NONE
      && getCurrentUnit().isEmpty()
      && getCurrentUnit().openedParenthesis == 0
      && !getCurrentUnit().isPercentage
    ) {
      if (units.size > 1) {
        if (removeLastUnit || !selectedUnitIsLast()) {
          units.remove(getCurrentUnit())
        }
      }
    }
  }

  private fun clearLeftToEqualUnits() {
    leftToEqualUnits.clear()
  }

  private fun getLastUnit(): UnitVO {
    if (units.isEmpty()) addNewUnit()
    return units[units.size - 1]
  }

  /**
   * Returns null when the first unit is selected or when none is selected.
   */
  private fun getPreviousToCurrentUnit(): UnitVO? {
    if (units.isEmpty()) addNewUnit()
    var previousUnit: UnitVO? = null
    for (unit in units) {
      if (unit.selected) {
        return previousUnit
      }
      previousUnit = unit
    }
    return null
  }

  /**
   * Net open count of the units before the cursor. For "(1 +", "(2 +", "3" with "3" selected it is
   * 2.
   */
  private fun getToBeClosedParenthesesByCurrentUnit(): Int {
    var toBeClosedParenthesis = 0
    for (unit in units) {
      if (unit.selected) {
        break
      }
      toBeClosedParenthesis += unit.openedParenthesis - unit.closedParenthesis
    }
    return toBeClosedParenthesis
  }

  private fun isCurrentFractionNotCompleted(): Boolean {
    return !getCurrentUnit().isFractionCompleted()
  }

  /**
   * One decimal point per main number, and none once the unit is a fraction.
   */
  private fun isDecimalAllowed(): Boolean {
    return !getCurrentUnit().mainNumber.contains(".") && !getCurrentUnit().isFraction()
  }

  /**
   * A main number with a decimal point blocks every fraction edit, including the fraction
   * parenthesis methods below.
   */
  private fun isFractionAllowed(): Boolean {
    return !getCurrentUnit().mainNumber.contains(".")
  }

  /**
   * Cleans up an abandoned empty middle unit when the cursor moves elsewhere, unless that unit is
   * the move's target.
   */
  private fun removeCurrentEmptyNonLastUnit(uuidToSkip: String) {
    if (!selectedUnitIsLast() && getCurrentUnit().uuid != uuidToSkip) {
      if (getCurrentUnit().isEmpty()) {
        units.remove(getCurrentUnit())
      }
    }
  }

  private fun removeEmptyUnits() {
    units.removeAll(ExpressionVORemoveEmptyUnitsClosure)
  }

  /**
   * When the selected unit is last, nothing stays selected and getCurrentUnit later picks the last
   * unit.
   */
  private fun selectNextUnit() {
    for (unit in units) {
      if (unit.selected) {
        unit.selected = false
        val unitIndex = units.indexOf(unit)
        if (unitIndex < units.size - 1) {
          val nextUnit = units[unitIndex + 1]
          nextUnit.selected = true
        }
        break
      }
    }
  }

  private fun selectedUnitIsLast(): Boolean {
    return getLastUnit().selected
  }

  /**
   * Delegates to the numerator or denominator sub-expression; only a successful set there
   * invalidates the shown result.
   */
  @Throws(FractionNotCompletedException::class)
  private fun setInnerFractionOperation(innerOperation: Operation, upFraction: Boolean): Boolean {
    if (isFractionAllowed()) {
      val innerOperationSet: Boolean = if (upFraction) {
        getCurrentUnit().getOrCreateUpExpressionVO().setOperation(innerOperation)
      } else {
        getCurrentUnit().getOrCreateDownExpressionVO().setOperation(innerOperation)
      }
      if (innerOperationSet) {
        clearLeftToEqualUnits()
        isJustCalculated = false
      }
      return innerOperationSet
    }
    return false
  }

  private fun setMainDefaultValueIfAllNumbersAreEmpty() {
    if (setMainToDefaultValueIfUnitsAreEmpty && units.size == 1 && StringUtils.isEmpty(getCurrentUnit().mainNumber) && !getCurrentUnit().isFraction()) {
      getCurrentUnit().mainNumber = ""
    }
  }

  private fun setSelectedLastUnit() {
    unSelectAllUnits()
    getLastUnit().selected = true
  }

  private fun setSelectedUnit(unitVO: UnitVO) {
    unSelectAllUnits()
    unitVO.selected = true
  }

  private fun unSelectAllUnits() {
    unSelectAllUnits(units)
    unSelectAllUnits(leftToEqualUnits)
  }

  private fun unSelectAllUnits(units: MutableList<UnitVO>) {
    for (unit in units) {
      unit.selected = false
    }
  }

  /**
   * The four fraction parenthesis methods differ only in which sub-expression (down or up) and
   * which direction they touch; removeMainPartIfZeroWithFraction runs after each change.
   */
  @Throws(ParenthesisNotAllowedException::class)
  fun addDownLeftParenthesis() {
    if (isFractionAllowed()) {
      expressionChanged()
      getCurrentUnit().getOrCreateDownExpressionVO().openParenthesis()
      getCurrentUnit().removeMainPartIfZeroWithFraction()
    }
  }

  @Throws(ParenthesisNotAllowedException::class)
  fun addDownRightParenthesis() {
    if (isFractionAllowed()) {
      expressionChanged()
      getCurrentUnit().getOrCreateDownExpressionVO().closeParenthesis()
      getCurrentUnit().removeMainPartIfZeroWithFraction()
    }
  }

  @Throws(ParenthesisNotAllowedException::class)
  fun addUpLeftParenthesis() {
    if (isFractionAllowed()) {
      expressionChanged()
      getCurrentUnit().getOrCreateUpExpressionVO().openParenthesis()
      getCurrentUnit().removeMainPartIfZeroWithFraction()
    }
  }

  @Throws(ParenthesisNotAllowedException::class)
  fun addUpRightParenthesis() {
    if (isFractionAllowed()) {
      expressionChanged()
      getCurrentUnit().getOrCreateUpExpressionVO().closeParenthesis()
      getCurrentUnit().removeMainPartIfZeroWithFraction()
    }
  }

  fun appendDecimal() {
    checkAndEraseCurrentExpression()
    if (isDecimalAllowed()) {
      getCurrentUnit().appendDecimal()
    }
  }

  fun appendDownFractionDecimal() {
    checkAndEraseCurrentExpression()
    if (isFractionAllowed()) {
      getCurrentUnit().appendDownFractionDecimal()
    }
  }

  /**
   * Any non-zero digit may first open a new unit after a pending operation, so typing a
   * denominator after "2 +" starts a new operand; "0" does not.
   */
  fun appendDownFractionDigit(newDigit: String) {
    checkAndEraseCurrentExpression()
    if ("0" != newDigit) {
      checkAndAddNewUnit()
    }
    if (isFractionAllowed()) {
      getCurrentUnit().appendDownFractionDigit(newDigit)
    }
  }

  /**
   * Power digits are not tied to the isJustCalculated reset; they only clear the shown result.
   */
  fun appendDownFractionPowerDigit(newDigit: String) {
    expressionChanged()
    getCurrentUnit().getOrCreateDownExpressionVO().getCurrentUnit().appendMainPowerDigit(newDigit)
  }

  fun appendMainDigit(newDigit: String) {
    checkAndEraseCurrentExpression()
    getCurrentUnit().appendMainDigit(newDigit)
  }

  fun appendMainPowerDigit(newDigit: String) {
    expressionChanged()
    getCurrentUnit().appendMainPowerDigit(newDigit)
  }

  fun appendUpFractionDecimal() {
    checkAndEraseCurrentExpression()
    if (isFractionAllowed()) {
      getCurrentUnit().appendUpFractionDecimal()
    }
  }

  fun appendUpFractionDigit(newDigit: String) {
    checkAndEraseCurrentExpression()
    if (isFractionAllowed()) {
      getCurrentUnit().appendUpFractionDigit(newDigit)
    }
  }

  fun appendUpFractionPowerDigit(newDigit: String) {
    expressionChanged()
    getCurrentUnit().getOrCreateUpExpressionVO().getCurrentUnit().appendMainPowerDigit(newDigit)
  }

  /**
   * Renders the calculated form "left = right" when leftToEqualUnits is filled, otherwise just the
   * current units.
   */
  fun asFormattedString(): String {
    val stringBuilder = StringBuilder()
    for (unit in leftToEqualUnits) {
      stringBuilder.append(unit.asFormattedString())
    }
    if (leftToEqualUnits.isNotEmpty()) stringBuilder.append(" = ")
    for (unit in units) {
      stringBuilder.append(unit.asFormattedString())
    }
    return stringBuilder.toString()
  }

  /**
   * Leaves out leftToEqualUnits.
   */
  fun asSimpleStringForLogging(): String {
    val stringBuilder = StringBuilder()
    for (unit in units) {
      stringBuilder.append(unit.asFormattedString())
    }
    return stringBuilder.toString()
  }

  fun changeSign() {
    expressionChanged()
    getCurrentUnit().isNegative = !getCurrentUnit().isNegative
  }

  /**
   * Toggles the sign of the denominator's current unit only when that unit already has a main
   * part; otherwise the call does nothing. changeSignUp does the same for the numerator.
   */
  fun changeSignDown() {
    if (getCurrentUnit().downExpressionVO?.getCurrentUnit()?.hasMainPart() == true) {
      expressionChanged()
      getCurrentUnit().downExpressionVO!!.getCurrentUnit().isNegative =
        !getCurrentUnit().downExpressionVO!!.getCurrentUnit().isNegative
    }
  }

  fun changeSignUp() {
    if (getCurrentUnit().upExpressionVO?.getCurrentUnit()?.hasMainPart() == true) {
      expressionChanged()
      getCurrentUnit().upExpressionVO!!.getCurrentUnit().isNegative =
        !getCurrentUnit().upExpressionVO!!.getCurrentUnit().isNegative
    }
  }

  fun clearAllUnits() {
    units.clear()
    clearLeftToEqualUnits()
  }

  /**
   * super.clone copies fields shallowly, so both unit lists are rebuilt from unit clones;
   * otherwise the copy would share list objects with this expression. The catch branch starts from
   * a fresh reset expression.
   */
  public override fun clone(): ExpressionVO {
    var clone: ExpressionVO
    try {
      clone = super.clone() as ExpressionVO
    } catch (e: CloneNotSupportedException) {
      clone = ExpressionVO()
      clone.resetExpression()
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

  /**
   * Appends the net number of unclosed parentheses to the last unit, then recurses into fraction
   * parts. For "(1 +", "(2" it adds two closings; a negative net count adds none.
   */
  fun closeAllParentheses() {
    removeEmptyUnits()
    val toBeClosedParentheses = getToBeClosedParentheses()
    for (i in 0 until toBeClosedParentheses) {
      getLastUnit().closeParenthesis()
    }
    for (unit in units) {
      if (unit.isFraction()) {
        unit.upExpressionVO?.closeAllParentheses()
        unit.downExpressionVO?.closeAllParentheses()
      }
    }
  }

  /**
   * Returns false for a unit without body. Otherwise it closes only while the total opened up to
   * and including the cursor is positive: with "(2", "+3" it closes once, and a second call
   * throws.
   */
  @Throws(ParenthesisNotAllowedException::class)
  fun closeParenthesis(): Boolean {
    if (!getCurrentUnit().hasBody()) {
      return false
    }
    expressionChanged()
    val totalOpenedParentheses =
      getToBeClosedParenthesesByCurrentUnit() + getCurrentUnit().openedParenthesis - getCurrentUnit().closedParenthesis
    if (totalOpenedParentheses > 0) {
      getCurrentUnit().closeParenthesis()
      return true
    }
    throw ParenthesisNotAllowedException()
  }

  fun containsUnitWithUuid(uuid: String): Boolean {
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
   * Deletes one element in fixed priority: trailing operation of the last unit, then power or
   * closing parenthesis, percentage, denominator, numerator, opening parenthesis, the operation of
   * an empty middle unit, and finally a main-number character.
   */
  fun delete() {
    expressionChanged()
    checkAndRemoveCurrentEmptyUnit(true)
    if (getCurrentUnit().hasOperation() && selectedUnitIsLast()) {
      getCurrentUnit().operation = Operation.NONE
      return
    }
    // A power kept at the current closed-parenthesis count is trimmed before the parenthesis
    // itself is removed.
    if (getCurrentUnit().closedParenthesis > 0 || getCurrentUnit().hasPower()) {
      if (getCurrentUnit().hasPowerAt(getCurrentUnit().closedParenthesis)) {
        getCurrentUnit().deletePowerLastCharacter(getCurrentUnit().closedParenthesis)
      } else {
        if (getCurrentUnit().closedParenthesis > 0) {
          getCurrentUnit().removeOneClosedParenthesis()
        } else {
          getCurrentUnit().deletePowerLastCharacter(0)
        }
      }
      return
    }
    if (getCurrentUnit().isPercentage) {
      getCurrentUnit().isPercentage = false
      return
    }
    if (getCurrentUnit().hasDownFraction()) {
      deleteDownFractionLastCharacter()
      return
    }
    if (getCurrentUnit().hasUpFraction()) {
      deleteUpFractionLastCharacter()
      return
    }
    if (getCurrentUnit().isEmpty() || "" == getCurrentUnit().mainNumber) {
      if (getCurrentUnit().openedParenthesis > 0) {
        getCurrentUnit().removeOneOpenedParenthesis()
        return
      }
      if (getCurrentUnit().isEmpty()) {
        if (getCurrentUnit().hasOperation()) {
          if (!selectedUnitIsLast()) {
            getCurrentUnit().operation = Operation.NONE
            checkAndRemoveCurrentEmptyUnit(true)
            return
          }
        }
      }
    }
    // Passing false keeps a now-empty last unit so typing can continue in it.
    getCurrentUnit().deleteMainNumberLastCharacter()
    setMainDefaultValueIfAllNumbersAreEmpty()
    checkAndRemoveCurrentEmptyUnit(false)
  }

  fun deleteDownFractionLastCharacter() {
    expressionChanged()
    getCurrentUnit().deleteDownFractionLastCharacter()
    setMainDefaultValueIfAllNumbersAreEmpty()
  }

  fun deleteUpFractionLastCharacter() {
    expressionChanged()
    getCurrentUnit().deleteUpFractionLastCharacter()
    setMainDefaultValueIfAllNumbersAreEmpty()
  }

  /**
   * Every edit calls this so the " = " display and the reset-on-next-digit behaviour end once the
   * user changes something.
   */
  fun expressionChanged() {
    isJustCalculated = false
    clearLeftToEqualUnits()
  }

  /**
   * Lazily creates a unit on an empty list; when nothing is selected it selects and returns the
   * last unit, so callers always get a unit.
   */
  fun getCurrentUnit(): UnitVO {
    if (units.isEmpty()) {
      addNewUnit()
    }
    for (unit in units) {
      if (unit.selected) {
        return unit
      }
    }
    setSelectedLastUnit()
    return getLastUnit()
  }

  val firstUnit: UnitVO
    get() {
      if (units.isEmpty()) {
        addNewUnit()
      }
      return units[0]
    }

  /**
   * Covers top-level units only; fraction sub-expressions track their own counts.
   */
  fun getToBeClosedParentheses(): Int {
    var toBeClosedParenthesis = 0
    for (unit in units) {
      toBeClosedParenthesis += unit.openedParenthesis - unit.closedParenthesis
    }
    return toBeClosedParenthesis
  }

  fun isAnyFractionNotCompleted(): Boolean {
    for (unit in units) {
      if (!unit.isFractionCompleted()) {
        return true
      }
    }
    return false
  }

  /**
   * True only until the first access that lazily creates a unit.
   */
  fun isEmpty(): Boolean {
    return units.isEmpty()
  }

  /**
   * Prepares for evaluation: removes empty units, drops a dangling operation on the last unit (so
   * "2 +" becomes "2"), moves the cursor to the end and recurses into fractions.
   */
  fun normalize() {
    removeEmptyUnits()
    getLastUnit().operation = Operation.NONE
    setSelectedLastUnit()
    for (unit in units) {
      unit.normalizeDecimals()
      if (unit.isFraction()) {
        unit.getOrCreateUpExpressionVO().normalize()
        unit.getOrCreateDownExpressionVO().normalize()
      }
    }
  }

  /**
   * Throws when the units before the cursor already close more than they open. On a non-empty last
   * unit it inserts an implicit multiplication, so "2" then "(" becomes "2 × (".
   */
  @Throws(ParenthesisNotAllowedException::class)
  fun openParenthesis() {
    expressionChanged()
    if (getToBeClosedParenthesesByCurrentUnit() < 0) {
      throw ParenthesisNotAllowedException()
    }
    if (getCurrentUnit().isEmpty() || !selectedUnitIsLast()) {
      getCurrentUnit().openParenthesis()
    } else {
      getCurrentUnit().operation = Operation.MULTIPLY
      addNewUnit()
      getCurrentUnit().openParenthesis()
    }
  }

  /**
   * Applies a fixed exponent "2" to the main part or to the current unit of the numerator or
   * denominator; any other part value is ignored.
   */
  fun powerSquare(part: FractionPart) {
    expressionChanged()
    if (part == FractionPart.MAIN) {
      getCurrentUnit().setCurrentPower("2")
    } else if (part == FractionPart.UP) {
      getCurrentUnit().getOrCreateUpExpressionVO().getCurrentUnit().setCurrentPower("2")
    } else if (part == FractionPart.DOWN) {
      getCurrentUnit().getOrCreateDownExpressionVO().getCurrentUnit().setCurrentPower("2")
    }
  }

  fun resetExpression() {
    clearAllUnits()
    appendMainDigit("")
  }

  @Throws(FractionNotCompletedException::class)
  fun setDownFractionOperation(operation: Operation): Boolean {
    return setInnerFractionOperation(operation, false)
  }

  /**
   * An incomplete fraction blocks operations. On an empty unit without an operation, the operation
   * goes to the previous unit, so after "2 +" pressing "-" replaces "+" on "2". An empty unit that
   * already has an operation returns false.
   */
  @Throws(FractionNotCompletedException::class)
  fun setOperation(operation: Operation): Boolean {
    if (isCurrentFractionNotCompleted()) {
      throw FractionNotCompletedException()
    }
    var unitToApplyOperation: UnitVO? = getCurrentUnit()
    if (getCurrentUnit().isEmpty()) {
      if (getCurrentUnit().operation == Operation.NONE) {
        unitToApplyOperation = getPreviousToCurrentUnit()
      } else {
        return false
      }
    }
    if (unitToApplyOperation != null) {
      expressionChanged()
      unitToApplyOperation.operation = operation
      if (operation != Operation.NONE) {
        // After unselecting, getCurrentUnit picks the last unit; a new unit is added only if that
        // unit now carries the operation, not when the operation replaced one on the previous
        // unit.
        if (selectedUnitIsLast()) {
          unSelectAllUnits()
          checkAndAddNewUnit()
        } else {
          selectNextUnit()
        }
      }
      return true
    }
    return false
  }

  /**
   * Only a non-empty unit without a power that is not yet a percentage can be marked.
   */
  fun setPercentage() {
    if (!getCurrentUnit().isEmpty() && !getCurrentUnit().isPercentage && !getCurrentUnit().hasPower()) {
      clearLeftToEqualUnits()
      isJustCalculated = false
      getCurrentUnit().isPercentage = true
    }
  }

  /**
   * Searches both lists, so a unit on the left of " = " can also become the cursor; an unknown
   * uuid leaves nothing selected.
   */
  fun setSelectedUnit(uuid: String) {
    removeCurrentEmptyNonLastUnit(uuid)
    unSelectAllUnits()
    for (unit in units) {
      if (unit.uuid == uuid) {
        unit.selected = true
        break
      }
    }
    for (unit in leftToEqualUnits) {
      if (unit.uuid == uuid) {
        unit.selected = true
        break
      }
    }
  }

  @Throws(FractionNotCompletedException::class)
  fun setUpFractionOperation(operation: Operation): Boolean {
    return setInnerFractionOperation(operation, true)
  }

  /**
   * The "leftToEqualUnits" key is always written, as an empty array when not requested.
   */
  @Throws(JSONException::class)
  fun toJsonString(includeLeftToEqualUnits: Boolean): String {
    val json = JSONObject()

    val expressionArray = JSONArray()
    for (unit in units) {
      expressionArray.put(unit.toJson())
    }

    val leftToEqualArray = JSONArray()
    if (includeLeftToEqualUnits) {
      for (unit in leftToEqualUnits) {
        leftToEqualArray.put(unit.toJson())
      }
    }
    json.put("leftToEqualUnits", leftToEqualArray)
    json.put("justCalculated", isJustCalculated)
    json.put("expression", expressionArray)

    return json.toString()
  }

  /**
   * Any non-zero net count, positive or negative, throws; fraction sub-expressions are not checked
   * here.
   */
  @Throws(ParenthesesNotCompletedException::class)
  fun validateParenthesesCompletion() {
    var toBeClosedParenthesis = 0
    for (unit in units) {
      toBeClosedParenthesis += unit.openedParenthesis - unit.closedParenthesis
    }
    if (toBeClosedParenthesis != 0) {
      throw ParenthesesNotCompletedException()
    }
  }

  companion object {
    /**
     * Fills an existing expression in place; units are rebuilt with this expression as owner.
     * getBoolean and getJSONArray throw JSONException when "justCalculated" or "expression" is
     * missing, and leftToEqualUnits is replaced only when requested, otherwise left untouched.
     */
    @Throws(JSONException::class)
    fun fromJson(
      expression: ExpressionVO,
      jsonObject: JSONObject,
      extractLeftToEqualUnits: Boolean
    ) {
      expression.isJustCalculated = jsonObject.getBoolean("justCalculated")
      val expressionJsonArray =
        jsonObject.getJSONArray("expression")
      expression.units.clear()
      for (i in 0 until expressionJsonArray.length()) {
        val unitJson = expressionJsonArray.getJSONObject(i)
        val unitVO =
          UnitVO.fromJson(
            unitJson,
            expression
          )
        expression.units.add(unitVO)
      }
      if (extractLeftToEqualUnits) {
        val leftToEqualJsonArray =
          jsonObject.getJSONArray("leftToEqualUnits")
        expression.leftToEqualUnits = mutableListOf()
        for (i in 0 until leftToEqualJsonArray.length()) {
          val unitJson = leftToEqualJsonArray.getJSONObject(i)
          val unitVO =
            UnitVO.fromJson(
              unitJson,
              expression
            )
          expression.leftToEqualUnits.add(unitVO)
        }
      }
    }
  }
}
