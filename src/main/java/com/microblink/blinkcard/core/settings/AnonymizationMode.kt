package com.microblink.blinkcard.core.settings

/**
 * The mode of anonymization that the library should use while processing an image.
 * Anonymization consists of irreversible removal of defined regions of interest from
 * processed image and/or parsed result.
 */
public enum class AnonymizationMode {
    /**
     * No anonymization is performed. Full image and result is returned.
     */
    None,
    /**
     * Parts of raw image specified by given region of interest will be irreversibly removed.
     * Everything else will be returned as usual.
     */
    ImageOnly,
    /**
     * Parts of fully parsed result specified by given region of interest will be irreversibly removed.
     * Everything else will be returned as usual.
     */
    ResultFieldsOnly,
    /**
     * Parts of raw image and fully parsed result specified by given region of interest will be irreversibly removed.
     * Everything else will be returned as usual.
     */
    FullResult
}
