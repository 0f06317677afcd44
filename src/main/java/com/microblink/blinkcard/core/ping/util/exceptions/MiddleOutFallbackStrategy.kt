package com.microblink.blinkcard.core.ping.util.exceptions

/**
 * A fallback strategy that first applies a series of simpler cleaning strategies and then,
 * if the stack trace is still too long, applies the `MiddleOutStrategy` as a final resort.
 *
 * @param desiredMaxLength The target maximum element count for the final stack trace.
 * @param strategies A list of cleaning strategies to apply first, in order.
 */
internal class MiddleOutFallbackStrategy(
    private val desiredMaxLength: Int = 1024,
    private val strategies: List<StackTraceTrimmingStrategy> = listOf(
        RemoveRepeatsStrategy(10)
    )
) : StackTraceTrimmingStrategy {
    override fun trimStackTrace(
        stackTrace: List<IntermediateStackTraceElement>,
    ): List<IntermediateStackTraceElement> {
        var cleanedTrace = stackTrace

        // First, apply all other cleaning strategies.
        for (cleaner in strategies) {
            // Cleaners run in list order, each on the previous one's output. An empty list leaves
            // the trace as given.
            cleanedTrace = cleaner.trimStackTrace(cleanedTrace)
        }

        // If the trace is still too long, apply the "middle out" fallback.
        if (cleanedTrace.size > desiredMaxLength) {
            return MiddleOutStrategy(desiredMaxLength).trimStackTrace(cleanedTrace)
        }

        return cleanedTrace
    }
}
