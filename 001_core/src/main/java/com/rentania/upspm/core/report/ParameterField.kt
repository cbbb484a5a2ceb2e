package com.rentania.upspm.core.report

/**
 * One reading of a parameter layout: its storage [id] (the key in Visit.parameters), the label
 * it prints under, the [group] it belongs to (Input, Bypass, Output, Load, Battery, Status...)
 * and an example of the value's printed form ([hint], e.g. "480V"), blank when there is none.
 */
data class ParameterField(val id: String, val label: String, val group: String, val hint: String = "")
