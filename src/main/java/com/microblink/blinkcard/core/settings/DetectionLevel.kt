package com.microblink.blinkcard.core.settings

/**
 * Defines how strict will the library be on the type of frames on which if will perform image processing:
 *  - high: library with attempt to perform image processing on each frame obtained from the camera.
 *  - mid:  library will attempt to perform image processing at an average of 4 frames per second.
 *  - low:  library will attempt to perform image processing at an average of 2 frames per second.
 *  - off:  library won't do any detection, only focus provided image location
 */
public enum class DetectionLevel {
    /**
     * Library won't do any detection, only focus provided image location.
     */
    Off,

    /**
     * Library will attempt to perform image processing at an average of 2 frames per second.
     */
    Low,

    /**
     * Library will attempt to perform image processing at an average of 4 frames per second.
     */
    Mid,

    /**
     * Library with attempt to perform image processing on each frame obtained from the camera.
     */
    High
}
