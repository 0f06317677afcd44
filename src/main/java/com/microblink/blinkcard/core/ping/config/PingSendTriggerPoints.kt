package com.microblink.blinkcard.core.ping.config

/** All values of [PingSendTriggerPoint] that are currently used for active ping sending. */
public val PING_ACTIVE_SEND_TRIGGER_POINTS: Array<PingSendTriggerPoint> =
    arrayOf(
        PingSendTriggerPoint.SdkInitFinish,
        PingSendTriggerPoint.SessionInitFinish,
        PingSendTriggerPoint.CameraPermissionCheck,
        PingSendTriggerPoint.CameraStarted,
        PingSendTriggerPoint.ScanStarted,
        PingSendTriggerPoint.FirstSideScanned,
        PingSendTriggerPoint.ScanSuccessful,
        PingSendTriggerPoint.SessionResultRetrieval,
        PingSendTriggerPoint.SessionTermination,
        PingSendTriggerPoint.SdkTermination,
        PingSendTriggerPoint.AppMovesToBackground,
        PingSendTriggerPoint.UnrecoverableCrash,
        PingSendTriggerPoint.CameraScreenClosed,
        PingSendTriggerPoint.PlatformScanTimeout,
    )

/** [PingRetrySendTriggerPoint] values that are currently used for active retry ping sending. */
public val PING_ACTIVE_RETRY_SEND_TRIGGER_POINTS: Array<PingRetrySendTriggerPoint> =
    arrayOf(
        PingRetrySendTriggerPoint.SdkInitialization,
        PingRetrySendTriggerPoint.SdkTermination,
        PingRetrySendTriggerPoint.NetworkBecomesAvailable,
    )
