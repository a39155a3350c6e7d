/*
 * Exposes QuickEntryParser.parseChineseAmount, bound to one parser, as a function value from
 * String to Double.
 */
package com.raldera.quickaccounting.domain

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExtractAmountsParseChineseSecond(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    QuickEntryParser::class.java,
    "parseChineseAmount",
    "parseChineseAmount(Ljava/lang/String;)D",
    0
), Function1<String, Any?> {
    /**
     * Each call casts the stored receiver, so constructing this with anything but a
     * QuickEntryParser fails at invoke time.
     */
    override fun invoke(text: String): Double = (receiver as QuickEntryParser).parseChineseAmount(text)
}
