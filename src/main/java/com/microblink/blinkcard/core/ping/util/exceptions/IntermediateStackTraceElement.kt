package com.microblink.blinkcard.core.ping.util.exceptions

/**
 * An intermediate representation of a stack trace element that can be either the original
 * [java.lang.StackTraceElement] or a marker for omitted code segments.
 */
internal sealed class IntermediateStackTraceElement(
    val stackTraceElement: StackTraceElement
) {
    /**
     * Omitted markers print through the synthetic element built in their constructor.
     */
    override fun toString(): String {
        return stackTraceElement.toString()
    }
}
