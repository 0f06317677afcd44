package com.microblink.blinkcard.core.result

import com.microblink.blinkcard.core.geometry.Quadrilateral
import com.microblink.blinkcard.core.result.enum_.ProcessingStatus
import com.microblink.blinkcard.core.session.DetectionStatus
import kotlinx.serialization.Serializable

/**
 * Input image processing results
 */
@Serializable
data class InputImageAnalysisResult(

    /**
     * Status of input image processing
     */
    val processingStatus: ProcessingStatus,

    /**
     * A value which identifies which side of card was processed
     */
    val scanningSide: ScanningSide,

    /**
     * A value representing [DetectionStatus] of document
     */
    val detectionStatus: DetectionStatus,

    /**
     * Defines location of the document in 2D space
     */
    val cardLocation: Quadrilateral?,

    /**
     * A value representing detection status of blurry image area
     */
    val blurDetectionStatus: ImageAnalysisDetectionStatus,

    /**
     * A value representing detection status of card angle
     */
    val cardRotation: CardRotation,
)
