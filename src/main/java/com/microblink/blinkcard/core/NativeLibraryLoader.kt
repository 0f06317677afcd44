package com.microblink.blinkcard.core

import com.microblink.blinkcard.core.utils.MbLog

/**
 * Responsible for loading native library in a thread-safe manner and propagating load time errors to
 * next invocations of [ensureNativeLibraryLoaded]
 */
object NativeLibraryLoader {

    private const val TAG = "NativeLibraryLoader"

    private const val libName = "BlinkCard"

    private var nativeLibraryLoadError: Error? = null

    /**
     * Rethrows the same stored Error on every call after a failed load. It does nothing when
     * loading succeeded.
     */
    fun ensureNativeLibraryLoaded() {
        nativeLibraryLoadError?.let {
            throw it
        }
    }

    /**
     * Runs once, on first access to the object. A load failure is kept so it can be rethrown
     * later.
     */
    init {
        MbLog.d(TAG, "Loading native library libBlinkCard.so")
        try {
            System.loadLibrary(libName)
        } catch (e: Error) {
            MbLog.e(TAG, "Error loading native library libBlinkCard.so!", e)
            nativeLibraryLoadError = e
        }
    }
}
