/*
 * Predicate that matches units for which isEmpty returns true.
 */
package com.ba.fractioncalculator.service.vo

internal object ExpressionVORemoveEmptyUnitsClosure : ((UnitVO) -> Boolean) {
    override fun invoke(unitVO: UnitVO): Boolean = unitVO.isEmpty()
}
