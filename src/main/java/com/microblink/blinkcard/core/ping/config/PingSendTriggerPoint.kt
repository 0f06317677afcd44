package com.microblink.blinkcard.core.ping.config

/**
 * Trigger points for sending envelopes about stored API calls by Pinglets.
 *
 * @see PingRetrySendTriggerPoint
 */
public enum class PingSendTriggerPoint {
    /**
     * Every value is listed in PING_ACTIVE_SEND_TRIGGER_POINTS, and a new value stays inactive
     * until added there.
     */
    SdkInitFinish,
    SessionInitFinish,
    CameraPermissionCheck,
    CameraStarted,
    ScanStarted,
    FirstSideScanned,
    ScanSuccessful,
    SessionResultRetrieval,
    SessionTermination,
    SdkTermination,
    AppMovesToBackground,
    UnrecoverableCrash,
    CameraScreenClosed,
    PlatformScanTimeout,
}
