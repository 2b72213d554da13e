/*
 * Variant of ExpressionVO with both overridable flags set differently.
 */
package com.ba.fractioncalculator.service.vo

class ExpressionInUnitVO : ExpressionVO() {
    override var setMainToDefaultValueIfUnitsAreEmpty: Boolean = false
    override var isInFractionExpression: Boolean = true
}
