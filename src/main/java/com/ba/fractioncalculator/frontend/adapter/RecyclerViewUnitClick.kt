/*
 * Single-method callback that hands the selected unit's uuid string to whatever implements it.
 */
package com.ba.fractioncalculator.frontend.adapter

interface RecyclerViewUnitClick {

    fun selectUnit(uuid: String)

}
