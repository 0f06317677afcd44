/*
 * Turns a native processing result, reached through an opaque Long handle, into a serializable
 * Kotlin value. The factory calls four JNI functions against the same handle. Three of them fill
 * caller-allocated IntArrays with enum ordinals and corner coordinates, and one returns an ordinal
 * directly. Each ordinal is then mapped to a Kotlin enum by indexing its entries. An ordinal
 * outside an enum's range throws IndexOutOfBoundsException.
 */
package com.microblink.blinkcard.core.session

import com.microblink.blinkcard.core.geometry.Point
import com.microblink.blinkcard.core.geometry.Quadrilateral
import com.microblink.blinkcard.core.result.CardRotation
import com.microblink.blinkcard.core.result.ImageAnalysisDetectionStatus
import com.microblink.blinkcard.core.result.InputImageAnalysisResult
import com.microblink.blinkcard.core.result.ResultCompleteness
import com.microblink.blinkcard.core.result.ScanningSide
import com.microblink.blinkcard.core.result.ScanningStatus
import com.microblink.blinkcard.core.result.enum_.FieldExtractionStatus
import com.microblink.blinkcard.core.result.enum_.ImageExtractionStatus
import com.microblink.blinkcard.core.result.enum_.ProcessingStatus
import kotlinx.serialization.Serializable

/**
 * Contains additional information about the processing of the input image.
 *
 * @param inputImageAnalysisResult see [InputImageAnalysisResult]
 * @param resultCompleteness see [ResultCompleteness]
 */
@Serializable
data class BlinkCardProcessResult(
    val inputImageAnalysisResult: InputImageAnalysisResult,
    val resultCompleteness: ResultCompleteness,
) {
    companion object {
        /**
         * The handle is only read and never stored, so the returned object holds plain Kotlin
         * values and does not depend on the handle staying alive.
         */
        internal fun fromProcessResultPointer(nativePointer: Long): BlinkCardProcessResult {
            // Native side fills the arrays with enum ordinals and card corner coordinates
            val resultEnums = IntArray(4)
            // Slots are used as: 0 processing status, 1 scanning side, 2 image analysis detection
            // status, 3 card rotation.
            nativeGetInputImageAnalysisResultEnums(nativePointer, resultEnums)
            val detectionStatusEnum: Int = nativeGetCardDetectionStatus(nativePointer)
            val cardLocationArray = IntArray(8)
            // The array receives four x,y pairs, and the Boolean says whether a location was
            // written. When it is false, the zero-filled array is ignored.
            val cardLocationExists: Boolean = nativeGetCardLocation(nativePointer, cardLocationArray)

            // Mapping relies on the native numbering matching Kotlin declaration order. For
            // example, 0 gives Success and 7 gives AwaitingOtherSide.
            val processingStatus: ProcessingStatus = ProcessingStatus.entries[resultEnums[0]]
            val currentlyProcessedSide = ScanningSide.entries[resultEnums[1]]
            val finalDetectionStatus = DetectionStatus.entries[detectionStatusEnum]
            val cardLocationQuadrilateral = if (cardLocationExists) {
                // Consecutive pairs form the corners: (0,1), (2,3), (4,5) and (6,7).
                Quadrilateral(
                    Point(cardLocationArray[0], cardLocationArray[1]),
                    Point(cardLocationArray[2], cardLocationArray[3]),
                    Point(cardLocationArray[4], cardLocationArray[5]),
                    Point(cardLocationArray[6], cardLocationArray[7]),
                )
            } else {
                null
            }

            // Arguments are positional, so their order must match the InputImageAnalysisResult
            // constructor.
            val inputImageAnalysisResult = InputImageAnalysisResult(
                processingStatus,
                currentlyProcessedSide,
                finalDetectionStatus,
                cardLocationQuadrilateral,
                ImageAnalysisDetectionStatus.entries[resultEnums[2]],
                CardRotation.entries[resultEnums[3]],
            )

            // Slot 0 is the scanning status, slots 1 to 6 are six field extraction statuses, and
            // slot 7 is the image extraction status.
            val resultCompletenessArray = IntArray(8)
            nativeGetResultCompleteness(nativePointer, resultCompletenessArray)
            val resultCompleteness = ResultCompleteness(
                ScanningStatus.entries[resultCompletenessArray[0]],
                FieldExtractionStatus.entries[resultCompletenessArray[1]],
                FieldExtractionStatus.entries[resultCompletenessArray[2]],
                FieldExtractionStatus.entries[resultCompletenessArray[3]],
                FieldExtractionStatus.entries[resultCompletenessArray[4]],
                FieldExtractionStatus.entries[resultCompletenessArray[5]],
                FieldExtractionStatus.entries[resultCompletenessArray[6]],
                ImageExtractionStatus.entries[resultCompletenessArray[7]],
            )

            return BlinkCardProcessResult(inputImageAnalysisResult, resultCompleteness)
        }

        /**
         * Every external function here requires the native library to be loaded before the first
         * call.
         */
        private external fun nativeGetCardDetectionStatus(nativePointer: Long): Int

        private external fun nativeGetResultCompleteness(
            nativePointer: Long,
            resultCompletenessArray: IntArray,
        )

        private external fun nativeGetInputImageAnalysisResultEnums(
            nativePointer: Long,
            inputImageAnalysisResultEnums: IntArray,
        )

        private external fun nativeGetCardLocation(
            nativePointer: Long,
            cardLocationArray: IntArray,
        ): Boolean
    }
}
