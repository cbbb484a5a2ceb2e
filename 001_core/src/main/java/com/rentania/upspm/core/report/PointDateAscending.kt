/*
 * Sorts BatteryForecast points oldest date first; each argument must be a non-null Point,
 * otherwise the cast throws.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.BatteryForecast
import java.util.Comparator

class PointDateAscending<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int =
        compareValues((a as BatteryForecast.Point).date, (b as BatteryForecast.Point).date)
}
