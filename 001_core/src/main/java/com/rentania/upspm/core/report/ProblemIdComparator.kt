package com.rentania.upspm.core.report

import java.util.Comparator

/** Числовые идентификаторы по возрастанию; нечисловые — в конец. */
class ProblemIdComparator<T> : Comparator<T> {
    /**
     * A non-numeric id maps to Long.MAX_VALUE, so non-numeric ids compare equal to each other and
     * to that value; a non-String argument throws ClassCastException.
     */
    override fun compare(a: T?, b: T?): Int = compareValues(
        (a as String).toLongOrNull() ?: Long.MAX_VALUE,
        (b as String).toLongOrNull() ?: Long.MAX_VALUE,
    )
}
