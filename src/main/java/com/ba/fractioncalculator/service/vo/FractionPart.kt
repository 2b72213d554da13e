/*
 * The three parts a fraction expression can refer to.
 */
package com.ba.fractioncalculator.service.vo

enum class FractionPart {
    MAIN,
    UP,
    DOWN
}
