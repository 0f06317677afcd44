package com.microblink.blinkcard.core.ping.util.exceptions

/**
 * The package prefix for SDK code.
 */
internal const val SDK_PACKAGE_PREFIX = "com.microblink"

/**
 * Same value as the declaring class of OmittedStackTraceElement markers.
 */
private const val OMITTED_CLASS_NAME = "..."

/**
 * Turns a throwable into the short stack trace text sent in error pinglets.
 */
internal object PingStackTraceProcessor {
    private val filterFrameworkStrategy = FilterFrameworkStrategy()
    private val middleOutFallbackStrategy = MiddleOutFallbackStrategy()

    /**
     * Renders [throwable] like [Throwable.printStackTrace] does, with its cause chain, after
     * trimming the frames of each throwable in the chain: framework frames are omitted, repeats
     * of a method cut and, if still too long, the middle cut out. Neighbouring omitted markers
     * are merged into one that counts them all.
     */
    fun optimizeStackTrace(throwable: Throwable): String {
        val builder = StringBuilder()
        // A cause chain can loop back on itself, so each throwable is written once.
        val written = mutableSetOf<Throwable>()
        var current: Throwable? = throwable
        while (current != null && written.add(current)) {
            if (current !== throwable) builder.append("Caused by: ")
            builder.append(current.toString()).append('\n')
            optimizeFrames(current.stackTrace).forEach { element ->
                val frame = element.stackTraceElement
                if (frame.className == OMITTED_CLASS_NAME) {
                    builder.append("\t").append(OMITTED_CLASS_NAME).append(' ').append(frame.methodName)
                } else {
                    builder.append("\tat ").append(frame)
                }
                builder.append('\n')
            }
            current = current.cause
        }
        return builder.toString()
    }

    private fun optimizeFrames(frames: Array<StackTraceElement>): List<IntermediateStackTraceElement> {
        val original = frames.map { OriginalStackTraceElement(it) }
        val trimmed = middleOutFallbackStrategy.trimStackTrace(
            filterFrameworkStrategy.trimStackTrace(original)
        )
        return mergeOmitted(trimmed)
    }

    private fun mergeOmitted(
        stackTrace: List<IntermediateStackTraceElement>,
    ): List<IntermediateStackTraceElement> {
        val result = mutableListOf<IntermediateStackTraceElement>()
        for (element in stackTrace) {
            val last = result.lastOrNull()
            if (element is OmittedStackTraceElement && last is OmittedStackTraceElement) {
                result[result.size - 1] = OmittedStackTraceElement(last.omittedCount + element.omittedCount)
            } else {
                result.add(element)
            }
        }
        return result
    }
}
