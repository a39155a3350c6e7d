/*
 * Exposes QuickEntryParser.parseChineseAmount, bound to one parser instance, as a Function1 from
 * String to Double.
 */
package com.raldera.quickaccounting.domain

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExtractAmountsParseChinese(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    QuickEntryParser::class.java,
    "parseChineseAmount",
    "parseChineseAmount(Ljava/lang/String;)D",
    0
), Function1<String, Any?> {
    /**
     * The receiver is cast on every call, so a receiver that is not a parser fails here with
     * ClassCastException.
     */
    override fun invoke(text: String): Double = (receiver as QuickEntryParser).parseChineseAmount(text)
}
