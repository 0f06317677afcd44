package com.microblink.blinkcard.core

/**
 * List of all the supported products.
 */
enum class MbProduct {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal values.
     */
    Pdf417Mobi, PhotoPay, BlinkID, BlinkInput, BlinkCard, DocumentVerification, Liveness, MicroblinkCore, InvalidProduct
}
