package com.microblink.blinkcard.core.result

/**
 * Represents the lighting status obtained as result of the image quality detection.
 */
enum class ImageAnalysisLightingStatus {
    /**
     * Image quality detection is not available or disabled.
     */
    NotAvailable,

    /**
     * Image is too bright.
     */
    TooBright,

    /**
     * Image is too dark.
     */
    TooDark,

    /**
     * Image lighting is normal (acceptable).
     */
    Normal
}
