package com.microblink.blinkcard.core.utils

/**
 * The default local path where the resource files (e.g. model files) will be downloaded and
 * stored.
 */
const val defaultResourcesLocalFolder = "microblink/blinkcard"
