package com.rentania.upspm.core.home

import kotlin.comparisons.compareValues

/**
 * Orders characters plainly, except that '#' is compared as '[' so it sorts after the
 * capital letters instead of before them.
 */
class HashLastComparator : Comparator<Char> {
    /**
     * Only '#' is remapped, so a literal '[' ties with '#' and every other character compares by
     * its code.
     */
    override fun compare(a: Char, b: Char) =
        compareValues(if (a == '#') '[' else a, if (b == '#') '[' else b)
}
