/*
 * Checks the step-by-step solution the service records while calculating. Each case types its
 * words, calculates, and renders every solution entry as one string whose detailed units are
 * joined by " | ". A common factor being cancelled appears with its digits struck through. A final
 * case checks that editing a cloned unit leaves the original unchanged.
 */
package com.ba.fractioncalculator.service.vo

import android.content.Context
import com.ba.fractioncalculator.service.FractionCalculatorService
import com.ba.fractioncalculator.service.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SolutionVOTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** The steps of each calculation of the words (see Expressions.kt), a step's units joined by " | ". */
    private fun steps(words: String): List<String> {
        val service = FractionCalculatorService()
        service.expression.type(words)
        service.calculate(context, true)
        // There is one string per recorded entry; a power gets an entry of its own, as the power
        // cases show.
        return service.solution.map { solution ->
            solution.getDetailedSolutionStepUnits(context)
                .joinToString(" | ") { it.asFormattedString().trim().replace(Regex("\\s+"), " ") }
        }
    }

    /**
     * Follows each character with the combining long stroke overlay U+0336, so "4" renders as a
     * struck 4 and "12" has both digits struck.
     */
    private fun struck(digits: String) = digits.map { "$it\u0336" }.joinToString("")

    @Test
    fun differentDenominatorsMeetInTheCommonOne() {
        // With denominator 6, the numerators become 3 × 1 + 2 × 1 = 5, giving 5/6. In the second
        // case, 8/12 is first reduced by 4 to 2/3, and over 15 this gives 5 × 2 - 2 = 8.
        assertEquals(listOf("1/2 + | 1/3 | (3 × 1 + 2 × 1)/6 | 5/6"), steps("1/2 + 1/3"))
        assertEquals(listOf("8/12 - | 2/15 | (2 · ${struck("4")})/(3 · ${struck("4")}) - | 2/15 | (5 × 2 - 2)/15 | 8/15"),
            steps("8/12 - 2/15"))
    }

    @Test
    fun theSameDenominatorJoinsTheNumeratorsAndTheResultIsReduced() {
        // The numerators subtract first (8 - 2 = 6), and 6/12 is then reduced by 6 to 1/2.
        assertEquals(listOf("8/12 - | 2/12 | (8 - 2)/12 | 6/12 | (1 · ${struck("6")})/(2 · ${struck("6")}) | 1/2"),
            steps("8/12 - 2/12"))
    }

    @Test
    fun reducibleOperandsAreReducedFirst() {
        // 2/4 is reduced by 2 and 3/6 by 3 before adding, so 1/2 + 1/2 = 2/2 = 1.
        assertEquals(listOf("2/4 + | 3/6 | (1 · ${struck("2")})/(2 · ${struck("2")}) + | (1 · ${struck("3")})/(2 · ${struck("3")}) | (1 + 1)/2 | 2/2 | 1"),
            steps("2/4 + 3/6"))
    }

    @Test
    fun mixedNumbersBecomeImproperFractions() {
        // 1 1/4 becomes 5/4 and 2 1/2 becomes 5/2; over 4 this is 5 - 2 × 5 = -5, giving -5/4.
        assertEquals(listOf("1 1/4 - | 2 1/2 | 5/4 - | 5/2 | (5 - 2 × 5)/4 | - 5/4"), steps("1_1/4 - 2_1/2"))
        // The product is formed whole, 12/6, and reduced only at the end to 2.
        assertEquals(listOf("1 1/2 × | 1 1/3 | 3/2 × | 4/3 | (3 × 4)/(2 × 3) | 12/6 | 2"), steps("1_1/2 × 1_1/3"))
    }

    @Test
    fun aPercentageIsShownAsItsPartOfTheLeftValue() {
        // The percentage step shows the computed part, 50% of 1/2 = 1/4, before the sum 3/4.
        assertEquals(listOf("1/2 + | 50% | 1/2 + | 1/4 | 3/4"), steps("1/2 + 50 %"))
        assertEquals(listOf("200 + | 10% | 200 + | 20 | 220"), steps("200 + 10 %"))
    }

    @Test
    fun aPowerIsItsOwnStep() {
        assertEquals(listOf("(1 + | 2)^2 | 3", "3^2 | 9"), steps("( 1 + 2 ) ^2"))
        // The first entry resolves the group to 3 and ends with "3 ×"; the second squares 3 to 9
        // and then multiplies to 27.
        assertEquals(listOf("(1 + | 2) | 3 ×", "3 × | 3^2 | 3 × | 9 | 27"), steps("( 1 + 2 ) × 3 ^2"))
    }

    @Test
    fun aCopiedUnitIsEditedWithoutItsOriginal() {
        // The unit gets its fraction part cleared, and only the copy then receives a numerator and
        // a denominator; the original must still not be a fraction.
        val unit = UnitVO(ExpressionVO())
        unit.clearFractionPart()
        val copy = unit.clone()
        copy.appendUpFractionDigit("3")
        copy.appendDownFractionDigit("4")
        assertFalse(unit.isFraction())
    }
}
