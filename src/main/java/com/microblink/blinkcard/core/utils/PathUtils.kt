package com.microblink.blinkcard.core.utils

import android.content.Context

/**
 * Returns path that points under local files directory intended for internal SDK use.
 * @param subDir A relative path from local files directory.
 */
internal fun Context.localFilesPath(subDir: String): String {
    // subDir is appended as given, with no normalization, and no directory is created here.
    return "${filesDir.absolutePath}/$subDir"
}
