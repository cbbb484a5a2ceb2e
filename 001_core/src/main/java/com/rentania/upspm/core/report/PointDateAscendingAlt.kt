/*
 * Comparator putting BatteryForecast points in ascending date order; arguments that are null or
 * not Points make the cast throw.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.BatteryForecast
import java.util.Comparator

class PointDateAscendingAlt<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int =
        compareValues((a as BatteryForecast.Point).date, (b as BatteryForecast.Point).date)
}
