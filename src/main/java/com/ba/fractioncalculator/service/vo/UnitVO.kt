/*
 * Models one term of a calculator expression: a typed main number, an optional fraction whose
 * numerator and denominator are nested expressions, a sign, a percent flag, the operation that
 * follows, and parenthesis counts with powers attached to them. Input methods append or delete
 * characters in the main number, in the fraction parts, or in the power slot selected by
 * closedParenthesis. Arithmetic helpers read the term as an integer numerator over an integer
 * denominator, where a decimal main number becomes its digits over a power of ten.
 * extractMainPart, reduceFraction and calculatedAsInteger build on that form. asFormattedString
 * renders the term for display, and toJson/fromJson round-trip its state, with parentExpression
 * supplied by the caller rather than stored.
 */
package com.ba.fractioncalculator.service.vo

import com.ba.fractioncalculator.exception.FractionCalculatorException
import com.ba.fractioncalculator.utils.StringUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONObject
import java.io.Serializable
import java.math.BigDecimal
import java.math.BigInteger
import java.util.UUID

/**
 * Holds a back reference to its owning expression. clone shares that reference rather than copying
 * it, and toJson does not write it.
 */
class UnitVO(
    val parentExpression: ExpressionVO,
) : Cloneable, Serializable {

    /**
     * Numerator, shown before "/" in asFormattedString. It is null until getOrCreateUpExpressionVO
     * first needs it, and a present but empty expression does not yet count as a fraction (see
     * hasUpFraction).
     */
    var upExpressionVO: ExpressionInUnitVO? = null
    /**
     * Denominator, shown after "/". It follows the same null and presence rules as the numerator.
     */
    var downExpressionVO: ExpressionInUnitVO? = null

    /**
     * Main number as typed, e.g. "12", "0." or "1.50"; an empty string means no main part. The
     * parsing helpers strip characters other than digits, "." and "-" before converting.
     */
    var mainNumber = ""
    /**
     * Operator written after this term by asFormattedString; NONE writes nothing.
     */
    var operation = Operation.NONE
    var isOriginal = true
    var isNegative = false
    var isPercentage = false
    var calculationOrder = 0
    var openedParenthesis = 0
    var closedParenthesis = 0
    /**
     * Power strings keyed by parenthesis position: 0 is the power on the term itself, and n is the
     * power written after the n-th closing parenthesis. getPowerAt inserts "" for missing keys, so
     * empty values are normal and hasPower ignores them.
     */
    var powers: HashMap<Int, String> = HashMap()
    var parenthesisLevel = 0
    /**
     * Random per instance. clone copies it, so a clone carries the same id, and fromJson
     * overwrites it with the stored one.
     */
    var uuid = UUID.randomUUID().toString()
    var selected = false

    /**
     * Moves the power at positionFromAdd into positionToAdd, multiplying when both exist, as in
     * (x^a)^b = x^(a*b): target "2" and source "3" give "6". Both must then be integer strings or
     * toBigInteger throws NumberFormatException. Nothing changes when the source slot is empty.
     */
    fun combinePowerToPower(positionToAdd: Int, positionFromAdd: Int) {
        if (hasPowerAt(positionFromAdd)) {
            if (!hasPowerAt(positionToAdd)) {
                setPower(positionToAdd, getPowerAt(positionFromAdd))
            } else {
                powers[positionToAdd] =
                    getPowerAt(positionToAdd).toBigInteger().multiply(getPowerAt(positionFromAdd)
                        .toBigInteger()).toString()
            }
            removePowerAt(positionFromAdd)
        }
    }

    /**
     * Drops trailing zeros from a decimal main number: "1.50" becomes "1.5", and "10.0" becomes
     * "10" through toPlainString. "1." is left as typed because it does not end in 0.
     */
    fun normalizeDecimals() {
        if (isDecimal() && mainNumber.endsWith("0")) {
            mainNumber = getMainPartAsBigDecimal().toPlainString()
        }
    }

    /**
     * For a fraction whose parts are single units, exactly one negative part flips the whole
     * term's sign: -3 over 4 on a positive term makes the term negative. The flags on the parts
     * are left unchanged, and two negative parts change nothing.
     */
    fun normalizeFractionNegatives() {
        if (isFraction() && !hasOperationsInFraction()) {
            val upIsNegative = upExpressionVO?.firstUnit?.isNegative == true
            val downIsNegative = downExpressionVO?.firstUnit?.isNegative == true
            if (upIsNegative != downIsNegative) {
                isNegative = !isNegative
            }
        }
    }

    /**
     * A zero value is never negative.
     */
    fun normalizeNegative() {
        // isZero covers a plain "0" with no power, decimal point or fraction, and a fraction with
        // no main part and numerator "0"; "0.0" keeps its sign.
        if (isZero()) {
            isNegative = false
        }
    }

    /**
     * Turns a mixed fraction into an improper one: main 2 with 1/3 gives numerator 2*3+1 = 7 and
     * an empty main part, i.e. 7/3. BigDecimal keeps a decimal main part exact. Only simple
     * complete fractions are changed, and an empty or "0" main part returns early.
     */
    fun includeMainPartInFractionOnlyIfMixedFraction() {
        if (StringUtils.isEmpty(mainNumber) || mainNumber == "0") {
            return
        }
        if (isSimpleCompleteFraction()) {
            val newUpPart = upExpressionVO!!.firstUnit
            val fixedFraction =
                getMainPartAsBigDecimal().multiply(downExpressionVO!!.firstUnit.getMainPartAsBigDecimal())
                    .add(upExpressionVO!!.firstUnit.getMainPartAsBigDecimal()).toPlainString()
            newUpPart.mainNumber = fixedFraction
            mainNumber = ""
        }
    }

    /**
     * Brings the term to proper mixed form. Any main part is first folded into the numerator, so 2
     * 1/3 becomes 7/3. Then numerator 0 gives "0", a numerator equal to the denominator gives "1",
     * and a larger numerator is split by integer division: 7/3 gives main 2 and numerator 7 - 2*3
     * = 1. Single-unit fraction parts are assumed, since the single-value getters throw otherwise.
     */
    fun extractMainPart() {
        if (StringUtils.isNotEmpty(mainNumber)) {
            setUpExpressionSingleValue(getUpPartWithMainAsBigInteger().toString())
            mainNumber = ""
        }
        if (getUpPartWithMainAsBigInteger() == BigInteger.ZERO) {
            setUpExpressionSingleValue("")
            setDownExpressionSingleValue("")
            mainNumber = "0"
        } else if (getUpPartWithMainAsBigInteger() > getDownPartWithMainAsBigInteger()) {
            mainNumber = getUpPartWithMainAsBigInteger().divide(getDownPartWithMainAsBigInteger()).toString()
            // take rest of the value of division
            // remove value of current main
            // multiply it by downPart
            // add it to upPart
            // result: new up part
            val newUpValue = BigInteger(getUpFractionSingleValue()).subtract(getMainPartAsBigInteger()
                .multiply(getDownPartWithMainAsBigInteger())).toString()
            setUpExpressionSingleValue(newUpValue)
        } else if (getUpPartWithMainAsBigInteger() == getDownPartWithMainAsBigInteger()) {
            setUpExpressionSingleValue("")
            setDownExpressionSingleValue("")
            mainNumber = "1"
        }
        // An exact split such as 6/3 leaves numerator "0", so the fraction is dropped and main 2
        // remains. A leftover main "0" beside a fraction is then cleared.
        removeFractionIfIsZero()
        removeMainPartIfZeroWithFraction()
    }

    private fun removeFractionIfIsZero() {
        if (getUpFractionSingleValue() == "0") {
            setUpExpressionSingleValue("")
            setDownExpressionSingleValue("")
        }
    }

    /**
     * Numerator including the main part, computed as main*down/scale + up. Main "2" with 1/3 gives
     * 2*3/1+1 = 7, and main "1.5" with 1/4 gives 15*4/10+1 = 7, i.e. 7/4. With no numerator it is
     * just the main digits, e.g. 125 for "1.25".
     */
    fun getUpPartWithMainAsBigInteger(): BigInteger {
        return if (StringUtils.isEmpty(getUpFractionSingleValue()))
            getMainPartAsBigInteger()
        else
            getMainPartAsBigInteger().multiply(getDownPartWithMainAsBigInteger())
                .divide(getMainPartDecimalScale()).add(BigInteger(getUpFractionSingleValue()))
    }

    /**
     * Denominator as an integer. When there is none, the main part's decimal scale is used, so
     * "1.25" alone reads as 125/100 and "3" as 3/1.
     */
    fun getDownPartWithMainAsBigInteger(): BigInteger {
        val downFractionNumber = downExpressionVO?.firstUnit?.mainNumber ?: ""
        return if (StringUtils.isEmpty(downFractionNumber)) getMainPartDecimalScale() else BigInteger(
            downFractionNumber)
    }

    /*
    Will return multiplication part, by which value has to be multiplied, to get whole number in decimal points.
    If not decimal number, returns 1: val * 1 = x
    If regular decimal number, returns a power of 10: val * 10^n = x, eg.
     - for 0.1 will multiple by 10, to get 1
     - for 0.01 will multiple by 100, to get 1
    */
    private fun getMainPartDecimalScale(): BigInteger {
        if (!mainNumber.contains(".")) {
            return BigInteger.ONE
        }
        if (BigDecimal.ZERO == BigDecimal(mainNumber)) {
            return BigInteger.ONE
        }
        // stripTrailingZeros makes "1.50" count one decimal place (10). It can also produce a
        // negative scale, as for "10.0" (1E+1), which is mapped to 1.
        val scale = BigDecimal(mainNumber).stripTrailingZeros().scale()
        return if (scale < 0) BigInteger.ONE else BigInteger.TEN.pow(scale)
    }

    /**
     * An empty or decimal numerator makes the BigInteger constructor throw NumberFormatException.
     */
    fun getUpFractionSingleValueAsBigInteger(): BigInteger {
        return BigInteger(getUpFractionSingleValue())
    }

    /**
     * Only a single-unit numerator has one value; more units throw FractionCalculatorException. A
     * missing numerator yields "".
     */
    fun getUpFractionSingleValue(): String {
        if (getUpExpressionSize() > 1) {
            throw FractionCalculatorException();
        }
        return upExpressionVO?.firstUnit?.mainNumber ?: ""
    }

    fun getDownFractionSingleValue(): String {
        if (getDownExpressionSize() > 1) {
            throw FractionCalculatorException();
        }
        return downExpressionVO?.firstUnit?.mainNumber ?: ""
    }

    fun getDownFractionSingleValueAsBigInteger(): BigInteger {
        return BigInteger(getDownFractionSingleValue())
    }

    /**
     * A numerator of several units is discarded and replaced by a fresh expression before the
     * value is written to its current unit.
     */
    fun setUpExpressionSingleValue(value: String) {
        if (getUpExpressionSize() > 1) {
            upExpressionVO = ExpressionInUnitVO()
        }
        getOrCreateUpExpressionVO().getCurrentUnit().mainNumber = value
    }

    fun setDownExpressionSingleValue(value: String) {
        if (getDownExpressionSize() > 1) {
            downExpressionVO = ExpressionInUnitVO()
        }
        getOrCreateDownExpressionVO().getCurrentUnit().mainNumber = value
    }

    /**
     * A power needs something to raise and is refused on percentages.
     */
    fun canSetPower(): Boolean {
        return !isEmpty() && !isPercentage
    }

    /**
     * A powered fraction is wrapped in parentheses when formatted, so the power reads as applying
     * to the whole term rather than to the denominator.
     */
    private fun shouldDisplayParenthesisForPower(): Boolean {
        return hasPowerAt(0) && isFraction()
    }

    /**
     * True when the term has both fraction parts and also when it has neither. A lone numerator or
     * denominator, or a part with parentheses still to close, means the fraction is unfinished.
     */
    fun isFractionCompleted(): Boolean {
        return hasUpFraction() == hasDownFraction()
                && (upExpressionVO?.getToBeClosedParentheses() ?: 0) == 0
                && (downExpressionVO?.getToBeClosedParentheses() ?: 0) == 0
    }

    fun isFraction(): Boolean {
        return hasUpFraction() || hasDownFraction()
    }

    /**
     * Divides numerator and denominator by their gcd, so 6/8 with gcd 2 becomes 3/4. The
     * denominator comes from getDownPartWithMainAsBigInteger, so an absent denominator counts as
     * the main part's scale and is then written out. An empty numerator throws
     * NumberFormatException.
     */
    fun reduceFraction() {
        if (isFraction()) {
            val divider =
                getUpFractionSingleValueAsBigInteger().gcd(getDownPartWithMainAsBigInteger())
            setUpExpressionSingleValue(getUpFractionSingleValueAsBigInteger().divide(divider)
                .toString())
            setDownExpressionSingleValue(getDownPartWithMainAsBigInteger().divide(divider)
                .toString())
        }
    }

    /**
     * Integer test on the numerator-over-denominator form: "3" gives 3 rem 1 = 0 (true), "1.25"
     * gives 125 rem 100 = 25 (false), and 7/3 gives 1 (false).
     */
    fun calculatedAsInteger(): Boolean {
        val rest = getUpPartWithMainAsBigInteger().rem(getDownPartWithMainAsBigInteger())
        return BigInteger.ZERO == rest
    }

    fun closeParenthesis() {
        closedParenthesis += 1
    }

    fun openParenthesis() {
        openedParenthesis += 1
    }

    fun hasBody(): Boolean {
        return hasMainPart() || isFraction()
    }

    /**
     * The numerator counts as present when it has several units, a main number, or an opened
     * parenthesis. A "(" typed into an empty numerator therefore already makes the term a
     * fraction, while an expression object alone does not.
     */
    fun hasUpFraction(): Boolean {
        if (upExpressionVO != null) {
            if (upExpressionVO!!.units.size > 1) {
                return true
            }
            if (upExpressionVO!!.firstUnit.hasMainPart()) {
                return true
            }
            if (upExpressionVO!!.firstUnit.openedParenthesis > 0) {
                return true
            }
        }
        return false
    }

    fun hasDownFraction(): Boolean {
        if (downExpressionVO != null) {
            if (downExpressionVO!!.units.size > 1) {
                return true
            }
            if (downExpressionVO!!.firstUnit.hasMainPart()) {
                return true
            }
            if (downExpressionVO!!.firstUnit.openedParenthesis > 0) {
                return true
            }
        }
        return false
    }

    fun hasPower(): Boolean {
        return powers.any { it.value.isNotEmpty() }
    }

    /**
     * Checks the slot that power input targets: the one after the last closing parenthesis, or 0
     * when none is closed.
     */
    fun hasPowerOnLastParenthesis(): Boolean {
        return hasPowerAt(closedParenthesis)
    }

    /**
     * containsKey is checked first, so the lookup does not add an empty entry through getPowerAt.
     */
    fun hasPowerAt(position: Int): Boolean {
        return powers.containsKey(position) && getPowerAt(position).isNotEmpty()
    }

    fun hasOperation(): Boolean {
        return Operation.NONE != operation
    }

    /**
     * A lone "0" is replaced rather than extended, which avoids leading zeros; "0." is extended
     * normally.
     */
    fun appendMainDigit(newDigit: String) {
        if ("0" == mainNumber) {
            mainNumber = newDigit
        } else {
            mainNumber += newDigit
        }
    }

    /**
     * Digits go to the current slot. A "0" is replaced, and a power that already has two
     * characters ignores further digits, so typing 1, 2, 3 yields "12".
     */
    fun appendMainPowerDigit(newDigit: String) {
        if ("0" == getPowerAt(closedParenthesis)) {
            setPower(closedParenthesis, newDigit)
        } else if (getPowerAt(closedParenthesis).length < 2) {
            setPower(closedParenthesis, getPowerAt(closedParenthesis) + newDigit)
        }
    }

    /**
     * An empty main number starts as "0.", so typing "." first shows a leading zero.
     */
    fun appendDecimal() {
        mainNumber = if ("" == mainNumber || isEmpty()) {
            "0."
        } else {
            "$mainNumber."
        }
    }

    /**
     * After any fraction input, a main "0" is dropped so the term is not shown as a zero mixed
     * number.
     */
    fun appendUpFractionDigit(newDigit: String) {
        getOrCreateUpExpressionVO().appendMainDigit(newDigit)
        removeMainPartIfZeroWithFraction()
    }

    fun appendUpFractionDecimal() {
        getOrCreateUpExpressionVO().appendDecimal()
        removeMainPartIfZeroWithFraction()
    }

    fun appendDownFractionDigit(newDigit: String) {
        getOrCreateDownExpressionVO().appendMainDigit(newDigit)
        removeMainPartIfZeroWithFraction()
    }

    fun appendDownFractionDecimal() {
        getOrCreateDownExpressionVO().appendDecimal()
        removeMainPartIfZeroWithFraction()
    }

    /**
     * Writes the slot after the last closing parenthesis, the same slot appendMainPowerDigit uses.
     */
    fun setCurrentPower(newValue: String) {
        powers[closedParenthesis] = newValue
    }

    fun deleteMainNumberLastCharacter() {
        mainNumber = deleteLastCharacter(mainNumber)
    }

    fun deletePowerLastCharacter() {
        deletePowerLastCharacter(closedParenthesis)
    }

    fun deletePowerLastCharacter(position: Int) {
        setPower(position, deleteLastCharacter(getPowerAt(position)))
    }

    /**
     * Deletion inside a fraction part is delegated to its expression, which is created first when
     * missing.
     */
    fun deleteUpFractionLastCharacter() {
        getOrCreateUpExpressionVO().delete()
    }

    fun deleteDownFractionLastCharacter() {
        getOrCreateDownExpressionVO().delete()
    }

    /**
     * Otherwise one character is removed, so "12" becomes "1" and "0." becomes "0".
     */
    private fun deleteLastCharacter(oldValue: String?): String {
        // null or blank values become empty
        return if (oldValue == null || "" == oldValue.trim { it <= ' ' }) {
            ""
        } else oldValue.substring(0, oldValue.length - 1)
    }

    fun setPower(position: Int, value: String) {
        powers[position] = value
    }

    /**
     * Missing positions are filled with "" before returning, so the map grows on reads.
     * getLastPowerPosition therefore also sees keys with empty values.
     */
    fun getPowerAt(position: Int): String {
        if (!powers.containsKey(position)) {
            powers[position] = ""
        }
        return powers[position]!!
    }

    private fun isZero(): Boolean {
        return (!hasPower() && !isDecimal() && !isFraction() && "0" == mainNumber)
                || (isFraction() && !hasMainPart() && "0" == getUpFractionSingleValue())
    }

    private fun isDecimal(): Boolean {
        return mainNumber.contains(".")
    }

    /**
     * Empty means nothing typed yet: no main number and no fraction part that counts as present.
     */
    fun isEmpty(): Boolean {
        return StringUtils.isEmpty(mainNumber) && !isFraction()
    }

    fun hasMainPart(): Boolean {
        return StringUtils.isNotEmpty(mainNumber)
    }

    /**
     * Any unit with a decimal point in either part makes this true. The break only leaves the loop
     * over the current part.
     */
    private fun hasDecimalsInFraction(): Boolean {
        var hasDecimal = false
        if (isFraction()) {
            for (unit in upExpressionVO?.units ?: arrayListOf()) {
                if (unit.isDecimal()) {
                    hasDecimal = true
                    break
                }
            }
            for (unit in downExpressionVO?.units ?: arrayListOf()) {
                if (unit.isDecimal()) {
                    hasDecimal = true
                    break
                }
            }
        }
        return hasDecimal
    }

    private fun hasPowerInFraction(): Boolean {
        var hasPowerInFraction = false
        if (isFraction()) {
            for (unit in upExpressionVO?.units ?: arrayListOf()) {
                if (unit.hasPower()) {
                    hasPowerInFraction = true
                    break
                }
            }
            for (unit in downExpressionVO?.units ?: arrayListOf()) {
                if (unit.hasPower()) {
                    hasPowerInFraction = true
                    break
                }
            }
        }
        return hasPowerInFraction
    }

    /**
     * Elvis binds tighter than >, so each side reads (size ?: 0) > 1. A part with more than one
     * unit holds an operation.
     */
    private fun hasOperationsInFraction(): Boolean {
        return upExpressionVO?.units?.size ?: 0 > 1 || downExpressionVO?.units?.size ?: 0 > 1
    }

    /**
     * A fraction is complex when a part has several units, a decimal, or a power; any of these
     * rules out reading its parts as single integers.
     */
    fun isComplexFraction(): Boolean {
        return isFraction() && (hasOperationsInFraction() || hasDecimalsInFraction() || hasPowerInFraction())
    }

    /**
     * Requires both parts present, each a single unit that is not itself a fraction.
     * includeMainPartInFractionOnlyIfMixedFraction checks this before reading firstUnit of both
     * parts.
     */
    fun isSimpleCompleteFraction(): Boolean {
        return hasUpFraction() && hasDownFraction()
                && !hasOperationsInFraction()
                && !upExpressionVO!!.firstUnit.isFraction()
                && !downExpressionVO!!.firstUnit.isFraction()
    }

    /**
     * Lazily creates the numerator expression; once created it is not set back to null here.
     */
    fun getOrCreateUpExpressionVO(): ExpressionInUnitVO {
        if (upExpressionVO == null) {
            upExpressionVO = ExpressionInUnitVO()
            upExpressionVO!!.firstUnit
        }
        return upExpressionVO!!
    }

    fun getOrCreateDownExpressionVO(): ExpressionInUnitVO {
        if (downExpressionVO == null) {
            downExpressionVO = ExpressionInUnitVO()
            downExpressionVO!!.firstUnit
        }
        return downExpressionVO!!
    }

    /**
     * Resets both parts to new expressions instead of null.
     */
    fun clearFractionPart() {
        upExpressionVO = ExpressionInUnitVO()
        downExpressionVO = ExpressionInUnitVO()
    }

    private fun getUpExpressionSize(): Int {
        return upExpressionVO?.units?.size ?: 0
    }

    private fun getDownExpressionSize(): Int {
        return downExpressionVO?.units?.size ?: 0
    }

    /**
     * Main digits with the point removed after dropping trailing zeros: "1.50" gives 15, "-0.25"
     * gives -25, "10.0" gives 10. Together with getMainPartDecimalScale, 15 over 10 stands for
     * 1.5.
     */
    private fun getMainPartAsBigInteger(): BigInteger {
        if (StringUtils.isBlank(mainNumber)) {
            return BigInteger.ZERO
        }
        val mainNumber = this.mainNumber.replace("[^\\d.-]".toRegex(), "")
        return BigDecimal(mainNumber)
            .stripTrailingZeros().toPlainString().replace(".", "").toBigInteger();
    }

    private fun getMainPartAsBigDecimal(): BigDecimal {
        if (StringUtils.isBlank(mainNumber)) {
            return BigDecimal.ZERO
        }
        val mainNumber = this.mainNumber.replace("[^\\d.-]".toRegex(), "")
        return BigDecimal(mainNumber)
            .stripTrailingZeros()
    }

    /**
     * Clears the powers of every unit inside the numerator and denominator, but not the term's own
     * powers.
     */
    fun removeFractionPowers() {
        if (isFraction()) {
            for (unit in upExpressionVO?.units ?: arrayListOf()) {
                unit.powers = HashMap()
            }
            for (unit in downExpressionVO?.units ?: arrayListOf()) {
                unit.powers = HashMap()
            }
        }
    }

    fun removeAllPowers() {
        removeFractionPowers()
        powers = HashMap()
    }

    /**
     * True only for a non-empty power at position 0, the power on the term itself before any
     * closing parenthesis.
     */
    fun hasPowerBeforeParentheses(): Boolean {
        return hasPower() && powers.containsKey(0) && powers[0]!!.isNotEmpty()
    }

    fun removeOneOpenedParenthesis() {
        openedParenthesis -= 1
    }

    fun removeOneClosedParenthesis() {
        closedParenthesis -= 1
    }

    private fun hasBothParentheses(): Boolean {
        return openedParenthesis > 0 && closedParenthesis > 0
    }


    /**
     * A term that both opens and closes a parenthesis wraps only itself, so each pair is removed
     * and its powers shift down one level. Opened 1, closed 1 and powers {0:"2",1:"3"} become no
     * parentheses and {0:"6"}, as (x^2)^3 = x^6.
     */
    fun removeRedundantParenthesisOnSameUnit() {
        while (hasBothParentheses()) {
            removeOneOpenedParenthesis()
            removeOneClosedParenthesis()
            shiftPowersToLeft()
        }
    }

    fun shiftPowersToLeft() {
        /*
        Combines the power of the first parenthesis level into the base power,
        then moves every higher power one parenthesis level down.
        */
        combinePowerToPower(0, 1)
        // Example: {1:"3",2:"2"} with position 0 empty becomes {0:"3",1:"2"}. A result of -1 or 0
        // here makes the range empty.
        val lastPowerPosition = getLastPowerPosition()
        for (position in 1..lastPowerPosition) {
            if (hasPowerAt(position + 1)) {
                setPower(position, getPowerAt(position + 1))
                removePowerAt(position + 1)
            }
        }
    }

    /**
     * Returns -1 when there is no power. Otherwise it returns the largest key, which may hold an
     * empty value left by getPowerAt.
     */
    private fun getLastPowerPosition(): Int {
        if (!hasPower()) {
            return -1
        }
        return powers.keys.maxOrNull() ?: -1
    }

    fun removePowerAt(position: Int) {
        if (powers.containsKey(position)) {
            powers.remove(position)
        }
    }

    /**
     * super.clone copies fields shallowly, including uuid and parentExpression. The powers map is
     * copied so edits to the clone's powers do not reach the original, and both fraction parts are
     * replaced by their own clone results. The fallback builds a unit on a new ExpressionVO.
     */
    public override fun clone(): UnitVO {
        var unit: UnitVO
        try {
            unit = super.clone() as UnitVO
            unit.powers = HashMap()
            unit.powers.putAll(powers)
        } catch (e: CloneNotSupportedException) {
            unit = UnitVO(ExpressionVO())
        }
        if (upExpressionVO != null) {
            unit.upExpressionVO = upExpressionVO!!.clone() as ExpressionInUnitVO
        }
        if (downExpressionVO != null) {
            unit.downExpressionVO = downExpressionVO!!.clone() as ExpressionInUnitVO
        }
        return unit
    }

    /**
     * Nested fraction parts are stored as JSON strings, and powers as a Gson-encoded map whose
     * keys become strings; fromJson reverses both. parentExpression and isOriginal are not
     * written.
     */
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("mainNumber", mainNumber)
        upExpressionVO?.let {
            jsonObject.put("upExpressionVO", it.toJsonString(false))
        }
        downExpressionVO?.let {
            jsonObject.put("downExpressionVO", it.toJsonString(false))
        }
        jsonObject.put("operation", operation.name)
        jsonObject.put("negative", isNegative)
        jsonObject.put("isPercentage", isPercentage)
        jsonObject.put("calculationOrder", calculationOrder)
        jsonObject.put("openedParenthesis", openedParenthesis)
        jsonObject.put("closedParenthesis", closedParenthesis)
        jsonObject.put("parenthesisLevel", parenthesisLevel)
        jsonObject.put("uuid", uuid)
        jsonObject.put("selected", selected)
        jsonObject.put("powers", GsonBuilder().create().toJson(powers))
        return jsonObject
    }

    /**
     * Renders in a fixed order: opening parentheses, sign, "(" around a powered fraction, main
     * number, " up/down " with parentheses around multi-unit parts, power 0, "%", each closing
     * parenthesis with its power, and then the operation. Opened 1, negative, main "3", power 0
     * "2", and closed 1 with power "3" gives "(-3^2)^3".
     */
    fun asFormattedString(): String {
        val sb = StringBuilder()
        repeat(openedParenthesis) { sb.append("(") }
        if (isNegative) {
            sb.append("-")
        }
        if (shouldDisplayParenthesisForPower()) {
            sb.append("(")
        }
        sb.append(mainNumber)
        if (isFraction()) {
            sb.append(" ")
            if (getUpExpressionSize() > 1) {
                sb.append("(")
            }
            sb.append(upExpressionVO?.asFormattedString() ?: "")
            if (getUpExpressionSize() > 1) {
                sb.append(")")
            }
            sb.append("/")
            if (getDownExpressionSize() > 1) {
                sb.append("(")
            }
            sb.append(downExpressionVO?.asFormattedString() ?: "")
            if (getDownExpressionSize() > 1) {
                sb.append(")")
            }
            sb.append(" ")
        }
        if (hasPowerAt(0)) {
            if (shouldDisplayParenthesisForPower()) {
                sb.append(")")
            }
            sb.append("^")
            sb.append(getPowerAt(0))
        }
        if (isPercentage) {
            sb.append("%")
        }
        // Closing parenthesis n is followed by its own power. With closedParenthesis 0 the range
        // 1..0 is empty.
        for (position in 1..closedParenthesis) {
            sb.append(")")
            if (hasPowerAt(position)) {
                sb.append("^")
                sb.append(getPowerAt(position))
            }
        }
        if (operation != Operation.NONE) {
            sb.append(" ").append(operation.displayedSymbol).append(" ")
        }
        return sb.toString()
    }

    fun removeMainPartIfZeroWithFraction() {
        if ("0" == mainNumber && isFraction()) {
            mainNumber = ""
        }
    }

    override fun toString(): String {
        return asFormattedString()
    }

    companion object {
        /**
         * Rebuilds a unit from toJson output and attaches it to the given expression. org.json's
         * getString, getBoolean and getInt throw JSONException when a required key is missing.
         */
        fun fromJson(jsonUnit: JSONObject, expressionVO: ExpressionVO): UnitVO {
            val parsedUnit = UnitVO(expressionVO)
            parsedUnit.mainNumber = jsonUnit.getString("mainNumber")
            // A single stored value under "upFractionNumber" is used in preference to a nested
            // "upExpressionVO".
            if (jsonUnit.has("upFractionNumber")) {
                parsedUnit.setUpExpressionSingleValue(jsonUnit.getString("upFractionNumber"))
            } else if (jsonUnit.has("upExpressionVO")) {
                ExpressionVO.fromJson(parsedUnit.getOrCreateUpExpressionVO(),
                    JSONObject(jsonUnit.getString("upExpressionVO")),
                    false)
            }
            if (jsonUnit.has("downFractionNumber")) {
                parsedUnit.setDownExpressionSingleValue(jsonUnit.getString("downFractionNumber"))
            } else if (jsonUnit.has("downExpressionVO")) {
                ExpressionVO.fromJson(parsedUnit.getOrCreateDownExpressionVO(),
                    JSONObject(jsonUnit.getString("downExpressionVO")),
                    false)
            }
            parsedUnit.operation = Operation.valueOf(jsonUnit.getString("operation"))
            parsedUnit.isNegative = jsonUnit.getBoolean("negative")
            parsedUnit.isPercentage = jsonUnit.getBoolean("isPercentage")
            parsedUnit.calculationOrder = jsonUnit.getInt("calculationOrder")
            parsedUnit.openedParenthesis = jsonUnit.getInt("openedParenthesis")
            parsedUnit.closedParenthesis = jsonUnit.getInt("closedParenthesis")
            parsedUnit.parenthesisLevel = jsonUnit.getInt("parenthesisLevel")
            parsedUnit.selected = jsonUnit.getBoolean("selected")
            parsedUnit.uuid = jsonUnit.getString("uuid")

            // Gson reads the map with string keys, so each key is converted back to an int
            // position.
            if (jsonUnit.has("powers")) {
                @Suppress("UNCHECKED_CAST")
                val parsedPowers =
                    Gson().fromJson(jsonUnit.getString("powers"), HashMap::class.java) as HashMap<String, String>
                for ((key, value) in parsedPowers.entries) {
                    parsedUnit.setPower(key.toInt(), value)
                }
            }
            //Migration of older formats below
            if (!parsedUnit.hasPower() && jsonUnit.has("power")) {
                parsedUnit.setPower(0, jsonUnit.getString("power"))
            }
            // The legacy keys apply only when "powers" left no non-empty power; a true "square"
            // becomes power "2" on the term itself.
            if (!parsedUnit.hasPower() && jsonUnit.has("square") && jsonUnit.getBoolean("square")) {
                parsedUnit.setPower(0, "2")
            }
            return parsedUnit
        }
    }

}
