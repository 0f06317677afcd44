package com.microblink.blinkcard.core.ping.util.exceptions

/**
 * The package prefix for SDK code.
 */
internal const val SDK_PACKAGE_PREFIX = "com.microblink"

/**
 * Same value as the declaring class of OmittedStackTraceElement markers.
 */
private const val OMITTED_CLASS_NAME = "..."
