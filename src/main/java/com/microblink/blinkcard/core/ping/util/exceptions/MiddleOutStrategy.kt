package com.microblink.blinkcard.core.ping.util.exceptions

/**
 * A strategy that shortens a stack trace to at most [desiredMaxLength] elements by cutting from
 * its middle: the first and the last elements are kept, and one [OmittedStackTraceElement]
 * between them counts the frames that were cut.
 *
 * When the head and tail can't be split evenly, the head gets the extra element.
 *
 * @param desiredMaxLength The maximum element count of the result, the marker included.
 */
internal class MiddleOutStrategy(private val desiredMaxLength: Int) : StackTraceTrimmingStrategy {
    override fun trimStackTrace(
        stackTrace: List<IntermediateStackTraceElement>,
    ): List<IntermediateStackTraceElement> {
        if (stackTrace.size <= desiredMaxLength) return stackTrace

        // One place is left for the marker.
        val keptCount = (desiredMaxLength - 1).coerceAtLeast(0)
        val headCount = (keptCount + 1) / 2
        val tailCount = keptCount - headCount
        val cut = stackTrace.subList(headCount, stackTrace.size - tailCount)

        // Markers already in the cut part count the frames they stand for.
        val omittedCount = cut.sumOf { if (it is OmittedStackTraceElement) it.omittedCount else 1 }

        return stackTrace.take(headCount) +
            OmittedStackTraceElement(omittedCount) +
            stackTrace.takeLast(tailCount)
    }
}
