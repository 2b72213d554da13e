package com.ba.fractioncalculator.exception

/**
 * An expression that can't be calculated as it stands; each kind has its own message for the user.
 */
open class FractionCalculatorException : Exception()

class FractionNotCompletedException : FractionCalculatorException()

class ParenthesesNotCompletedException : FractionCalculatorException()

class ParenthesisNotAllowedException : FractionCalculatorException()

class DivisionByZeroException : FractionCalculatorException()

class PercentageNotAllowedException : FractionCalculatorException()
