package com.microblink.blinkcard.core.utils

/**
 * The default URL address from which resources will automatically be downloaded.
 */
const val defaultResourceDownloadUrl = "https://models.cdn.sdk-vendor.example/resources"
