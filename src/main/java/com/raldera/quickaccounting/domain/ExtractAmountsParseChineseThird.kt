/*
 * Exposes QuickEntryParser.parseChineseAmount, bound to one parser instance, as a String-to-Double
 * function value.
 */
package com.raldera.quickaccounting.domain

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExtractAmountsParseChineseThird(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    QuickEntryParser::class.java,
    "parseChineseAmount",
    "parseChineseAmount(Ljava/lang/String;)D",
    0
), Function1<String, Any?> {
    /**
     * The receiver is held untyped and cast on each call, so a wrong receiver throws
     * ClassCastException here.
     */
    override fun invoke(text: String): Double = (receiver as QuickEntryParser).parseChineseAmount(text)
}
