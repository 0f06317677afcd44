package com.microblink.blinkcard.core.result

import android.graphics.Bitmap

/**
 * Base type of the image scanning results.
 *
 * See [DetailedCroppedImageResult] for a type of crop image that
 * has extra data besides the image itself.
 */
interface ImageBaseResult {
    /**
     * Image extracted out of scanned document.
     */
    val bitmap: Bitmap
}
