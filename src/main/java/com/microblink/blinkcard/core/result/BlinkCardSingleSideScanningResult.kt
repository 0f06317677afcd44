package com.microblink.blinkcard.core.result

/**
 * Result of BlinkCard single side scanning.
 * @property cardImage Image of the scanned card, or null if none was returned.
 * @property cardLivenessCheckResult Result of card single-side scanning liveness check.
 */
data class BlinkCardSingleSideScanningResult(
    val cardImage: CroppedImageResult?,
    val cardLivenessCheckResult: CardLivenessCheckResult
){
    companion object {
        private external fun nativeGetCardImage(nativePointer: Long): Long

        /**
         * A zero image pointer means no image, so cardImage is null. The liveness result is read
         * from the same pointer.
         */
        internal fun fromSingleSideScanningResultPointer(nativePointer: Long): BlinkCardSingleSideScanningResult {
            return BlinkCardSingleSideScanningResult(
                nativeGetCardImage(nativePointer).takeIf { it != 0L }?.let { CroppedImageResult.createFromNativePointer(it) },
                CardLivenessCheckResult.fromCardLivenessCheckResultPointer(nativePointer)
            )
        }
    }
}
