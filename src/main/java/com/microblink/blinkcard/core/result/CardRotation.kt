package com.microblink.blinkcard.core.result

/**
 * The rotation applied to card image according to the orientation of the original card image on device's camera.
 */
public enum class CardRotation {

    /**
     * Not available
     */
    NotAvailable,

    /**
     * Card is not rotated and is in original landscape orientation as seen by camera.
     */
    Zero,

    /**
     * Card is rotated clockwise by 90 degrees from camera landscape orientation.
     */
    Clockwise90,

    /**
     * Card is rotated counter clockwise by 90 degrees from camera landscape orientation.
     */
    CounterClockwise90,

    /**
     * Card is rotated by 180 degrees.
     */
    UpsideDown,
}
