package com.microblink.blinkcard.core.license

/**
 * State of a license token. The native engine reports the state as an ordinal, so the order of
 * the entries is the engine's numbering.
 */
enum class LicenseState {
    Invalid,
    Valid,
    RequiresServerPermission,
}
