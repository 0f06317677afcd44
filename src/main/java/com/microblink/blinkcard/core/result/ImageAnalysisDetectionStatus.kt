package com.microblink.blinkcard.core.result

/**
 * Represents the status information obtained as result of the image quality detection.
 */
enum class ImageAnalysisDetectionStatus {
    /**
     * Image quality detection is not available or disabled.
     */
    NotAvailable,

    /**
     * Image quality is not enough to detect location
     */
    NotDetected,

    /**
     * Image quality is enough to detect location.
     */
    Detected
}
