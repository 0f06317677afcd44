package com.microblink.blinkcard.core.ping.util.exceptions

/**
 * A strategy that replaces stack trace elements that originate from common Android and Kotlin/JVM
 * framework packages with omitted markers. This is useful for simplifying stack traces by focusing
 * on the application's own code and third-party libraries, removing noisy framework internals.
 *
 * The list of frameworks is pre-configured but can be overridden.
 */
internal class FilterFrameworkStrategy(
    private val frameworkPackages: Set<String> = setOf(
        // Java Core & Reflection
        "java.lang.reflect",
        "java.lang.Thread",
        "java.util.concurrent",
        "java.lang.invoke",

        // Android System Framework
        "android.app",
        "android.os",
        "android.view",
        "android.widget",
        "android.content",
        "android.hardware",
        "com.android",

        // AndroidX Libraries
        "androidx.activity",
        "androidx.fragment",
        "androidx.lifecycle",
        "androidx.core",
        "androidx.appcompat",
        "androidx.compose.runtime.internal",
        "androidx.compose.ui",
        "androidx.compose.foundation",
        "androidx.compose.animation.core",

        // Kotlin/Coroutines & JVM Internals
        "kotlinx.coroutines.internal",
        "kotlinx.coroutines.scheduling",
        "kotlinx.coroutines.EventLoop",
        "kotlin.coroutines.jvm.internal",

        // Common Third-Party Library Internals
        "okhttp3.internal",
        "okio.internal",

        // VM-Specific Runtimes
        "dalvik.system",
        "art.runtime"
    )
) : StackTraceTrimmingStrategy {
    override fun trimStackTrace(
        stackTrace: List<IntermediateStackTraceElement>,
    ): List<IntermediateStackTraceElement> {
        // Markers already in the input pass through unchanged, so this strategy can run after
        // others.
        return stackTrace.map { element ->
            when (element) {
                is OmittedStackTraceElement -> element
                is OriginalStackTraceElement -> {
                    val className = element.stackTraceElement.className
                    // Entries are plain string prefixes, not package boundaries, so
                    // "java.lang.Thread" also matches java.lang.ThreadLocal.
                    if (frameworkPackages.any { className.startsWith(it) }) {
                        // Each removed frame becomes its own marker with count 1, and neighbours
                        // are not merged, so the output has as many elements as the input.
                        OmittedStackTraceElement(omittedCount = 1)
                    } else {
                        element
                    }
                }
            }
        }
    }
}
