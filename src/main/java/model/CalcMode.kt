/*
 * Declares the two modes, CALCULATOR and COMPARE, as enum constants.
 */
package model

enum class CalcMode {
    CALCULATOR,
    COMPARE
}
