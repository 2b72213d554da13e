package com.ba.fractioncalculator

import com.ba.fractioncalculator.settings.ColorTheme
import java.math.BigInteger

object AppConsts {
    val ONE_HUNDRED: BigInteger = BigInteger.valueOf(100)

    // the same colour as @color/defaultColor, the default of the colour setting
    val DEFAULT_COLOR = ColorTheme.BLUE
    val DEFAULT_COLOR_POSITION_IN_LIST = DEFAULT_COLOR.id
}
