/*
 * Predicate that is true only for DOM Element values, including never for null.
 */
package com.rentania.upspm.core.report

import org.w3c.dom.Element

object LambdaElementFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is Element
}
