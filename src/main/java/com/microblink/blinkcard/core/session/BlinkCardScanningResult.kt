package com.microblink.blinkcard.core.session

import com.microblink.blinkcard.core.result.BlinkCardSingleSideScanningResult
import com.microblink.blinkcard.core.result.CardAccountResult

/**
 * Result of card scanning, read from a session with getResult.
 *
 * @property cardAccounts Payment card accounts read from the card; empty if none was read.
 * @property iban International Bank Account Number, or null if none was read.
 * @property cardholderName Name of the cardholder, or null if none was read.
 * @property firstSideResult Result of the first side, or null if that side was not scanned.
 * @property secondSideResult Result of the second side, or null if that side was not scanned.
 */
data class BlinkCardScanningResult(
    val cardAccounts: List<CardAccountResult>,
    val iban: String?,
    val cardholderName: String?,
    val firstSideResult: BlinkCardSingleSideScanningResult?,
    val secondSideResult: BlinkCardSingleSideScanningResult?,
) {
    companion object {
        private external fun nativeGetCardAccounts(nativePointer: Long): LongArray
        private external fun nativeGetIban(nativePointer: Long): String?
        private external fun nativeGetCardholderName(nativePointer: Long): String?
        private external fun nativeGetFirstSideResult(nativePointer: Long): Long
        private external fun nativeGetSecondSideResult(nativePointer: Long): Long

        /**
         * Every native read happens here, so the result keeps no reference to the pointer. A side
         * pointer of 0 means that side was not scanned.
         */
        internal fun fromScanningResultPointer(nativePointer: Long): BlinkCardScanningResult {
            return BlinkCardScanningResult(
                nativeGetCardAccounts(nativePointer).asList().mapNotNull {
                    CardAccountResult.fromScanningResultCardAccountPointer(it)
                },
                nativeGetIban(nativePointer),
                nativeGetCardholderName(nativePointer),
                nativeGetFirstSideResult(nativePointer).takeIf { it != 0L }
                    ?.let { BlinkCardSingleSideScanningResult.fromSingleSideScanningResultPointer(it) },
                nativeGetSecondSideResult(nativePointer).takeIf { it != 0L }
                    ?.let { BlinkCardSingleSideScanningResult.fromSingleSideScanningResultPointer(it) },
            )
        }
    }
}
