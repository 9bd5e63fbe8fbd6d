package com.dortano.core.data.util

import com.ionspin.kotlin.bignum.decimal.BigDecimal

/**
 * Parsing goes through java.math's BigDecimal and its plain text, so parseString never sees
 * exponent notation.
 */
object DecimalParser {
    /**
     * The decimal that [text] holds, or null where the text is no number.
     */
    fun parse(text: String): BigDecimal? =
        text.trim().toBigDecimalOrNull()?.let { BigDecimal.parseString(it.toPlainString()) }
}
