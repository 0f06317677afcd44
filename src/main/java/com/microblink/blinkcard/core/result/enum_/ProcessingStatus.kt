package com.microblink.blinkcard.core.result.enum_

/**
 * A status indicates is successful processing of an input image, and if
 * not is it caused by incorrectly scanned side of the card.
 */
enum class ProcessingStatus {
    /**
     * Card is successfully scanned from the image.
     */
    Success,

    /**
     *  The given image does not contain card information.
     */
    DetectionFailed,

    /**
     * Card is scanned, but a necessary post-preprocessing of the image failed.
     */
    ImagePreprocessingFailed,

    /**
     * Card is scanned, but the stability test failed afterwards.
     */
    StabilityTestFailed,

    /**
     * Card is detected and scanned correctly, but it is incorrectly oriented, i.e. user has scanned wrong side
     * of the card.
     */
    ScanningWrongSide,

    /**
     * Card is correctly scanned, but identification of the scanned side of the card failed.
     */
    FieldIdentificationFailed,

    /**
     * Returning of document images failed.
     */
    ImageReturnFailed,

    /**
     * Card is successfully scanned, but processing is not yet fully finished.
     */
    AwaitingOtherSide,

    /**
     * Card is not scanned.
     */
    NotScanned,

    /**
     * Card is located in the frame, but it is not well focused (i.e. blurry).
     */
    FrameNotFocused;
}
