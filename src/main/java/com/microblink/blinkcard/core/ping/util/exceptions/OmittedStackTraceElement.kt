package com.microblink.blinkcard.core.ping.util.exceptions

/**
 * Represents a segment of a stack trace that was removed during cleaning.
 *
 * @param omittedCount The number of original stack frames that were omitted in this section.
 */
internal class OmittedStackTraceElement(
    val omittedCount: Int
) : IntermediateStackTraceElement(
    StackTraceElement(
        /* declaringClass = */ "...",
        /* methodName = */ "<${omittedCount} frames omitted>",
        /* fileName = */ null,
        /* lineNumber = */ -1
    )
)
