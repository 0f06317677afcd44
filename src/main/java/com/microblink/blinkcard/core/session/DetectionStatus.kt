package com.microblink.blinkcard.core.session

import kotlinx.serialization.Serializable

/**
 * Outcome of card detection on one frame. The native engine reports it as an ordinal, so the
 * order of the entries is the engine's numbering.
 */
@Serializable
enum class DetectionStatus {
    Failed,
    Success,
    CameraTooFar,
    CameraTooClose,
    CameraAngleTooSteep,
    DocumentTooCloseToCameraEdge,
    DocumentPartiallyVisible,
}
