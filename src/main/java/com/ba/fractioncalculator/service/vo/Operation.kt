package com.ba.fractioncalculator.service.vo

enum class Operation(val displayedSymbol: String) {
    NONE(""),
    ADD("+"),
    MINUS("-"),
    MULTIPLY("×"),
    MULTIPLY_DOT("·"),  // Alternative to the standard symbol
    DIVIDE("÷")
}
