/*
 * Exposes QuickEntryParser.safeEvaluateAmount, bound to a single parser instance, as a function
 * value from String to Double.
 */
package com.raldera.quickaccounting.domain

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExtractAmountsSafeEvaluate(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    QuickEntryParser::class.java,
    "safeEvaluateAmount",
    "safeEvaluateAmount(Ljava/lang/String;)D",
    0
), Function1<String, Any?> {
    /**
     * If the receiver given at construction is not a QuickEntryParser, this cast throws
     * ClassCastException.
     */
    override fun invoke(text: String): Double = (receiver as QuickEntryParser).safeEvaluateAmount(text)
}
