/*
 * Checks FractionCalculatorService end to end: each case types its words into a fresh service's
 * expression, calls calculate(context, true) and compares the first unit's formatted text with the
 * expected result. Failures are checked by the exact exception class raised. The only state shared
 * across cases is the app's default shared preferences. Writing pref_mixedResult there changes how
 * later results in that test are written.
 */
package com.ba.fractioncalculator.service

import android.content.Context
import androidx.preference.PreferenceManager
import com.ba.fractioncalculator.exception.DivisionByZeroException
import com.ba.fractioncalculator.exception.FractionCalculatorException
import com.ba.fractioncalculator.exception.FractionNotCompletedException
import com.ba.fractioncalculator.exception.ParenthesesNotCompletedException
import com.ba.fractioncalculator.exception.ParenthesisNotAllowedException
import com.ba.fractioncalculator.exception.PercentageNotAllowedException
import com.ba.fractioncalculator.service.vo.FractionPart
import com.ba.fractioncalculator.service.vo.Operation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FractionCalculatorServiceTest {

    /**
     * calculate reads its settings through this context, which is why a preference written to it
     * changes the results.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Types the words (see Expressions.kt), calculates, and gives the result as written. */
    private fun calculate(words: String): String {
        // A new service per case keeps the units of earlier cases from carrying over.
        val service = FractionCalculatorService()
        service.expression.type(words)
        service.calculate(context, true)
        // Inner runs of whitespace collapse to one space, so "-3   1/2" compares as "-3 1/2"; a
        // negative fraction still reads "- 1/4".
        return service.expression.firstUnit.asFormattedString().trim().replace(Regex("\\s+"), " ")
    }

    private fun assertResults(vararg cases: Pair<String, String>) {
        for ((words, result) in cases) {
            // The words serve as the failure message, so a failing case names itself.
            assertEquals(words, result, calculate(words))
        }
    }

    private fun assertFails(words: String, expected: Class<out FractionCalculatorException>) {
        try {
            calculate(words)
            // AssertionError is not a FractionCalculatorException, so it escapes the catch below
            // and fails the test; so does any other exception type.
            throw AssertionError("$words calculated")
        } catch (e: FractionCalculatorException) {
            // The classes must match exactly, so a subclass of the expected exception also fails.
            assertEquals(words, expected, e.javaClass)
        }
    }

    @Test
    fun fourOperationsOnWholeNumbers() {
        // Without the mixed setting, a non-integer quotient stays an improper fraction, as in 7 ÷
        // 2 → 7/2.
        assertResults("2 + 3" to "5", "3 - 5" to "-2", "4 × 6" to "24", "12 ÷ 4" to "3", "7 ÷ 2" to "7/2")
    }

    @Test
    fun fourOperationsOnFractionsAndMixedNumbers() {
        // For example, 1_1/2 + 1/3 is 3/2 + 1/3 = 9/6 + 2/6 = 11/6, and 8/12 - 2/15 is 10/15 -
        // 2/15 = 8/15.
        assertResults(
            "1/2 + 1/3" to "5/6", "1/2 - 3/4" to "- 1/4", "1/2 × 2/3" to "1/3", "3/4 ÷ 3/8" to "2",
            "1_1/2 + 1/3" to "11/6", "1_1/2 × 1_1/3" to "2", "2_1/4 - 1_3/4" to "1/2", "8/12 - 2/15" to "8/15")
    }

    @Test
    fun decimalNumbersBecomeFractions() {
        // Decimals are taken exactly as tenths and hundredths, so 0.1 + 0.2 is 1/10 + 2/10 = 3/10
        // and 1.5 + 0.25 is 3/2 + 1/4 = 7/4.
        assertResults("0.1 + 0.2" to "3/10", "1.5 + 0.25" to "7/4", "1.5 × 1/3" to "1/2", "2.5 ÷ 0.5" to "5")
    }

    @Test
    fun multiplicationAndDivisionGoFirstUnlessParenthesesSayOtherwise() {
        // The nested case works out as (2 × 3 + 1) ÷ 7 = 7 ÷ 7 = 1.
        assertResults(
            "2 + 3 × 4" to "14", "12 - 6 ÷ 3" to "10", "( 2 + 3 ) × 4" to "20", "2 × ( 3 + 4 )" to "14",
            "( ( 1 + 1 ) × 3 + 1 ) ÷ 7" to "1")
    }

    @Test
    fun powersAndSquaresOfEachPart() {
        // up^2 squares only the numerator (2/3 → 4/3) and down^2 only the denominator (→ 2/9); a
        // power after ")" applies to the whole group: (5/6)² = 25/36.
        assertResults(
            "2 ^3" to "8", "2 ^0" to "1", "2 sq + 1" to "5", "1/2 sq" to "1/4", "2/3 up^2" to "4/3",
            "2/3 down^2" to "2/9", "( 1/2 + 1/3 ) ^2" to "25/36")

        // a numerator with its own parentheses: ((2)² + 1)/1
        val service = FractionCalculatorService()
        service.expression.run {
            // Here the square applies to the parenthesized 2 inside the numerator before "+ 1" is
            // typed, so the numerator is 4 + 1 over 1.
            addUpLeftParenthesis(); appendUpFractionDigit("2"); addUpRightParenthesis(); powerSquare(FractionPart.UP)
            setUpFractionOperation(Operation.ADD); appendUpFractionDigit("1"); appendDownFractionDigit("1")
        }
        service.calculate(context, true)
        // Only a trim is applied here, since a single integer has no inner spacing.
        assertEquals("5", service.expression.firstUnit.asFormattedString().trim())
    }

    @Test
    fun percentagesOfTheLeftValueOrAsAFactor() {
        // With + and −, the percentage is taken of the left value (200 + 20); with × and ÷ it is a
        // plain factor: 200 × 0.1 = 20 and 1/2 ÷ 1/2 = 1.
        assertResults("200 + 10 %" to "220", "200 - 10 %" to "180", "200 × 10 %" to "20", "1/2 ÷ 50 %" to "1")
        // Here -50 + 10% is -50 + (-5) = -55; a negated percentage flips the added part: -50 + 5 =
        // -45.
        assertResults("neg 50 + 10 %" to "-55", "neg 50 - 10 %" to "-45", "neg 50 + 10 neg %" to "-45")
        // A percentage on the first unit has no left value, so it is rejected.
        assertFails("50 % + 1", PercentageNotAllowedException::class.java)
    }

    @Test
    fun signsOfUnitsAndOfFractionParts() {
        // A sign can sit on the unit, the numerator or the denominator: -1/-2 is +1/2, plus 1
        // gives 3/2, and a negated zero prints as "0".
        assertResults(
            "neg 1/2 + 1/3" to "- 1/6", "neg 2 × neg 3" to "6", "neg 6 ÷ 3" to "-2",
            "-1/2 + 1" to "1/2", "1/-2 + 1" to "1/2", "-1/-2 + 1" to "3/2", "neg 0 + 0" to "0")
    }

    @Test
    fun resultsAreImproperOrMixedAsTheSettingSays() {
        val service = FractionCalculatorService()
        service.expression.type("neg 7 ÷ 2")
        assertTrue(service.calculate(context, true))
        assertEquals("- 7/2", service.expression.firstUnit.asFormattedString().trim())
        assertEquals("-3.5", service.getResultInDecimals())

        // commit() writes at once, so every calculate after this line in the test uses mixed
        // results.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_mixedResult", true).commit()
        // 1/3 + 1/3 has no whole part, so it stays 2/3 even in mixed form.
        assertResults("1_1/2 + 1/3" to "1 5/6", "neg 7 ÷ 2" to "-3 1/2", "1/3 + 1/3" to "2/3")
        // This service was calculated before the setting changed; reformatting turns its -7/2 into
        // -3 1/2, and the decimal stays -3.5.
        service.adaptMixedFractionResult(context)
        assertEquals("-3 1/2", service.expression.firstUnit.asFormattedString().trim().replace(Regex("\\s+"), " "))
        assertEquals("-3.5", service.getResultInDecimals())
    }

    @Test
    fun errorsOfCalculationLeaveTheExpressionAsTyped() {
        assertFails("1 ÷ 0", DivisionByZeroException::class.java)
        // A zero denominator inside an operand fails the same way as dividing by zero.
        assertFails("1/0 + 1", DivisionByZeroException::class.java)
        assertFails("2 ÷ ( 1 - 1 )", DivisionByZeroException::class.java)
        assertFails("( 1 + 2", ParenthesesNotCompletedException::class.java)
        assertFails("1 )", ParenthesisNotAllowedException::class.java)
        // "1/" has no "_", so the typing gives numerator 1 and an empty denominator before "+".
        assertFails("1/ +", FractionNotCompletedException::class.java)

        val service = FractionCalculatorService()
        service.expression.type("3 + 1 ÷ 0")
        try {
            // The error is caught the way the screen would show it; what matters is the
            // expression's state afterwards.
            service.calculate(context, true)
        } catch (e: DivisionByZeroException) {
            // shown to the person
        }
        assertEquals("3 + 1 ÷ 0", service.expression.asFormattedString())
        // A failed calculation leaves both the typed text and the just-calculated flag untouched.
        assertFalse(service.expression.isJustCalculated)
    }

    @Test
    fun anExpressionSurvivesItsJsonForm() {
        val service = FractionCalculatorService()
        // Combines a unit sign, a mixed number, a numerator power, a group power and a percentage,
        // so the JSON must keep each of them.
        service.expression.type("( neg 1_1/2 + 2/3 up^2 ) ^2 × 25 %")
        val typed = service.expression.asFormattedString()

        val restored = FractionCalculatorService()
        restored.restoreExpressionFromJson(service.expression.toJsonString(false))

        // The typed forms are compared before calculating; both are then calculated, so the
        // restored expression must also produce the same result.
        assertEquals(typed, restored.expression.asFormattedString())
        restored.calculate(context, true)
        service.calculate(context, true)
        assertEquals(service.expression.asFormattedString(), restored.expression.asFormattedString())
    }
}
