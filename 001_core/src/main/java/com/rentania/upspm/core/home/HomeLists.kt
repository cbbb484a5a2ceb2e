package com.rentania.upspm.core.home

/** Separator joining secondary facts in a row's summary line. */
const val SUB = " · "
