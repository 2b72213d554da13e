/*
 * A callback that hands back an ExpressionVO chosen from the history list.
 */
package com.ba.fractioncalculator.frontend.adapter

import com.ba.fractioncalculator.service.vo.ExpressionVO

interface ExpressionListener {
    fun onExpressionSelected(expression: ExpressionVO)
}
