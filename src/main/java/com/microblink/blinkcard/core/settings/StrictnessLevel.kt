package com.microblink.blinkcard.core.settings

/**
 * Defines the levels of strictness applicable to various performance modes.
 *
 * This enumeration represents distinct levels of strictness that can be assigned to certain processing modes.
 *
 * Choose the appropriate strictness level based on the balance needed between performance requirements and operational precision.
 */
public enum class StrictnessLevel {

    /**
     * Indicates that the specific detection is turned off.
     */
    Disabled,

    /**
     * Represents the lowest level of strictness (automatic).
     */
    Level1,

    /**
     * Represents increased strictness compared to `StrictnessLevel.Level1` (automatic).
     */
    Level2,

    /**
     * Represents higher strictness compared to `StrictnessLevel.Level2` (automatic).
     */
    Level3,

    /**
     * Represents a further increase in strictness (automatic).
     */
    Level4,

    /**
     * Represents an intermediate strictness level (automatic).
     */
    Level5,

    /**
     * Represents higher strictness than `StrictnessLevel.Level5` (automatic).
     */
    Level6,

    /**
     * Represents significant stringency beyond `StrictnessLevel.Level6` (automatic).
     */
    Level7,

    /**
     * Represents extremely strict handling (automatic).
     */
    Level8,

    /**
     * Represents a very high level of strictness (automatic).
     */
    Level9,

    /**
     * Represents the highest level of strictness (automatic).
     */
    Level10,
}
