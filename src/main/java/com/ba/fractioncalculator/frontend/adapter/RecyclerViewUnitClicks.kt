package com.ba.fractioncalculator.frontend.adapter

interface RecyclerViewUnitClicks {

    /**
     * Receives clicks from the RecyclerView and selects the unit identified by the given uuid.
     */
    fun selectUnit(uuid: String)
}
