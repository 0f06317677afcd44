/*
 * Resource download failure whose message lists each asset's expected and actual hash.
 */
package com.microblink.blinkcard.core

import com.microblink.blinkcard.core.resources.ResourceCheckResult

class ResourceDownloadException(
    corruptedAssets: List<ResourceCheckResult>
) : InitializationException(ErrorDescriber.describeCorruptedAssets(corruptedAssets))
