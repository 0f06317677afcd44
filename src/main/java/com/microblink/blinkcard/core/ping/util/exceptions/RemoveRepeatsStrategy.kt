package com.microblink.blinkcard.core.ping.util.exceptions

/**
 * A strategy that removes repeated stack trace elements that originate from the same
 * method (same class and method name), keeping only the first occurrences. This is useful
 * for cleaning up stack traces from recursive methods.
 *
 * @param maxRepeats The maximum number of elements kept for a specific method.
 */
internal class RemoveRepeatsStrategy(
    private val maxRepeats: Int = 10
) : StackTraceTrimmingStrategy {
    override fun trimStackTrace(
        stackTrace: List<IntermediateStackTraceElement>,
    ): List<IntermediateStackTraceElement> {
        if (stackTrace.isEmpty()) return stackTrace

        val result = mutableListOf<IntermediateStackTraceElement>()
        val methodCounts = mutableMapOf<String, Int>()

        for (element in stackTrace) {
            when (element) {
                is OriginalStackTraceElement -> {
                    val methodId =
                        "${element.stackTraceElement.className}.${element.stackTraceElement.methodName}"

                    // Counts are kept per class and method name over the whole trace, not per
                    // consecutive run. Overloads with the same name share one count.
                    val currentCount = methodCounts.getOrDefault(methodId, 0) + 1
                    methodCounts[methodId] = currentCount
                    // Frames past the limit are dropped with no omitted marker. With maxRepeats
                    // 10, fifteen frames of one method keep the first ten and lose five.
                    if (currentCount <= maxRepeats) {
                        result.add(element)
                    }
                }

                is OmittedStackTraceElement -> {
                    // Existing markers are always kept and never counted toward any method.
                    result.add(element)
                }
            }
        }
        return result
    }
}
