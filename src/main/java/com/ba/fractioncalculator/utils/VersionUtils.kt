/*
 * Compares the device's running SDK_INT with platform version codes to answer API-level checks;
 * every bound is inclusive.
 */
package com.ba.fractioncalculator.utils

import android.os.Build

internal object VersionUtils
{
    // Upper bound: a KitKat (API 19) device returns true.
    fun is19orBefore(): Boolean = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
    fun is21orGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    fun is23orGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    fun is24orGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    fun is26orGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
