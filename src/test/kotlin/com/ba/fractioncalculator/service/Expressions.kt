package com.ba.fractioncalculator.service

import com.ba.fractioncalculator.service.vo.ExpressionVO
import com.ba.fractioncalculator.service.vo.FractionPart
import com.ba.fractioncalculator.service.vo.Operation

/**
 * Types an expression into an ExpressionVO the way the keypads do, from words separated by spaces:
 * 12 or 1.5 (main digits), 1_2/3 or 2/3 (whole part, numerator, denominator; a minus sign before a
 * part's digits is that part's sign key), + - × ÷ (operations), ( ) % neg (sign), sq (square),
 * ^3 (power digits), up^2 / down^2 (power of the numerator or denominator).
 */
fun ExpressionVO.type(words: String): ExpressionVO {
    for (word in words.split(" ").filter { it.isNotEmpty() }) {
        when {
            word == "+" -> setOperation(Operation.ADD)
            word == "-" -> setOperation(Operation.MINUS)
            word == "×" -> setOperation(Operation.MULTIPLY)
            word == "÷" -> setOperation(Operation.DIVIDE)
            word == "(" -> openParenthesis()
            word == ")" -> closeParenthesis()
            word == "%" -> setPercentage()
            word == "neg" -> changeSign()
            word == "sq" -> powerSquare(FractionPart.MAIN)
            // Each character is its own key press: "^12" presses 1, then 2.
            word.startsWith("^") -> word.drop(1).forEach { appendMainPowerDigit(it.toString()) }
            word.startsWith("up^") -> word.drop(3).forEach { appendUpFractionPowerDigit(it.toString()) }
            word.startsWith("down^") -> word.drop(5).forEach { appendDownFractionPowerDigit(it.toString()) }
            word.contains("/") -> {
                // With no "_" this gives "", so "2/3" types no whole part. substringAfter below
                // then keeps the whole word.
                val whole = word.substringBefore("_", "")
                whole.forEach { appendMainDigit(it.toString()) }
                // "1_2/3" gives whole "1", up "2", down "3". "1/" gives an empty denominator, so
                // no denominator key is pressed.
                val (up, down) = word.substringAfter("_").split("/")
                up.trimStart('-').forEach { if (it == '.') appendUpFractionDecimal() else appendUpFractionDigit(it.toString()) }
                // The sign key is pressed after the part's digits.
                if (up.startsWith("-")) changeSignUp()
                down.trimStart('-').forEach { if (it == '.') appendDownFractionDecimal() else appendDownFractionDigit(it.toString()) }
                if (down.startsWith("-")) changeSignDown()
            }
            else -> word.forEach { if (it == '.') appendDecimal() else appendMainDigit(it.toString()) }
        }
    }
    // Gives back the receiver, so calls can be chained.
    return this
}
