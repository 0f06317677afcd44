package com.microblink.blinkcard.core.ping.util.exceptions

/**
 * Represents an original, unmodified stack trace element.
 *
 * @param stackTraceElement The wrapped [java.lang.StackTraceElement].
 */
internal class OriginalStackTraceElement(
    stackTraceElement: StackTraceElement
) : IntermediateStackTraceElement(stackTraceElement)
