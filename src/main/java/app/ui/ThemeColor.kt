/*
 * Pairs each theme colour with a numeric code and a light and a dark style resource. The companion
 * object fills a SparseArray from code to constant once, when the class initialises. fromValue
 * then turns a stored code back into a constant, falling back to Precision.getDefaultThemeColor()
 * for any code with no entry. For example, fromValue(5) gives BLUE, while fromValue(42) gives the
 * default.
 */
package app.ui

import android.util.SparseArray

import com.ba.fractioncalculator.R

import config.Precision

/**
 * The code is a plain constructor parameter, exposed through the property declared after the
 * constants.
 */
enum class ThemeColor(value: Int,
                      val lightStyle: Int,
                      val darkStyle: Int) {

    RED(0,
            R.style.AppThemeRed,
            R.style.AppThemeRedDark),
    PINK(1,
            R.style.AppThemePink,
            R.style.AppThemePinkDark),
    PURPLE(2,
            R.style.AppThemePurple,
            R.style.AppThemePurpleDark),
    DEEP_PURPLE(3,
            R.style.AppThemeDeepPurple,
            R.style.AppThemeDeepPurpleDark),
    INDIGO(4,
            R.style.AppThemeIndigo,
            R.style.AppThemeIndigoDark),
    BLUE(5,
            R.style.AppThemeBlue,
            R.style.AppThemeBlueDark),
    LIGHT_BLUE(6,
            R.style.AppThemeLightBlue,
            R.style.AppThemeLightBlueDark),
    CYAN(7,
            R.style.AppThemeCyan,
            R.style.AppThemeCyanDark),
    TEAL(8,
            R.style.AppThemeTeal,
            R.style.AppThemeTealDark),
    GREEN(9,
            R.style.AppThemeGreen,
            R.style.AppThemeGreenDark),
    LIGHT_GREEN(10,
            R.style.AppThemeLightGreen,
            R.style.AppThemeLightGreenDark),
    LIME(11,
            R.style.AppThemeLime,
            R.style.AppThemeLimeDark),
    YELLOW(12,
            R.style.AppThemeYellow,
            R.style.AppThemeYellowDark),
    AMBER(13,
            R.style.AppThemeAmber,
            R.style.AppThemeAmberDark),
    ORANGE(14,
            R.style.AppThemeOrange,
            R.style.AppThemeOrangeDark),
    DEEP_ORANGE(15,
            R.style.AppThemeDeepOrange,
            R.style.AppThemeDeepOrangeDark),
    BROWN(16,
            R.style.AppThemeBrown,
            R.style.AppThemeBrownDark),
    BLUE_GRAY(17,
            R.style.AppThemeBlueGray,
            R.style.AppThemeBlueGrayDark),
    GRAY(18,
            R.style.AppThemeGray,
            R.style.AppThemeGrayDark);

    /**
     * The lookup key for fromValue. Codes run 0 to 18 and must stay unique, because a duplicate
     * would overwrite the earlier constant in valueMap.
     */
    val value: Int = value

    companion object {
        private val valueMap: SparseArray<ThemeColor> = SparseArray<ThemeColor>()

        init {
            // Adds every constant to the map, each keyed by its code.
            for (e in values()) {
                valueMap.put(e.value, e)
            }
        }

        fun fromValue(value: Int): ThemeColor {
            // Two-argument SparseArray get returns the fallback when the key is absent, so callers
            // never receive null.
            return valueMap[value, Precision.getDefaultThemeColor()]
        }
    }
}
