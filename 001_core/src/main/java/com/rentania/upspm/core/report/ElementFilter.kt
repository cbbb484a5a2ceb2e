/*
 * Predicate matching only DOM Element instances; null and other values yield false.
 */
package com.rentania.upspm.core.report

import org.w3c.dom.Element

object ElementFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is Element
}
