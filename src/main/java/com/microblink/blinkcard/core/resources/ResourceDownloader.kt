package com.microblink.blinkcard.core.resources

import android.content.Context
import com.microblink.blinkcard.core.network.RequestTimeout
import com.microblink.blinkcard.core.utils.MbLog
import com.microblink.blinkcard.core.utils.localFilesPath
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads resource files and checks them against their expected hashes.
 */
internal class ResourceDownloader(private val timeout: RequestTimeout) {
    private companion object {
        const val TAG = "ResourceDownloader"
    }

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(timeout.connectionTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        .writeTimeout(timeout.writeTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(timeout.readTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        .build()

    /**
     * Fetches each file from `serverUrl/<fileName>` (the "/" is not doubled when [serverUrl]
     * already ends in one) into [Context.localFilesPath] of
     * [pathToFolderWithDownloadedFiles] (creating the folder) and checks its hash.
     *
     * @return The files that failed: a download error gives an empty actual hash, a mismatch the
     * hash of the written file.
     */
    suspend fun downloadResources(
        filesToDownload: List<ResourceCheckResult>,
        context: Context,
        pathToFolderWithDownloadedFiles: String,
        serverUrl: String,
    ): List<ResourceCheckResult> = withContext(Dispatchers.IO) {
        val folder = File(context.localFilesPath(pathToFolderWithDownloadedFiles))
        folder.mkdirs()
        val baseUrl = if (serverUrl.endsWith("/")) serverUrl else "$serverUrl/"

        filesToDownload.mapNotNull { file ->
            val target = File(folder, file.fileName)
            val actualHash = try {
                download("$baseUrl${file.fileName}", target)
                ResourceChecker.sha256Hex(target.inputStream())
            } catch (e: IOException) {
                MbLog.e(TAG, "Downloading ${file.fileName} failed", e)
                ""
            }
            ResourceCheckResult(file.fileName, file.expectedHash, actualHash).takeIf { !it.ok }
        }
    }

    private fun download(url: String, target: File) {
        val request = Request.Builder().url(url).get().build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} for $url")
            }
            response.body!!.byteStream().use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        }
    }
}
