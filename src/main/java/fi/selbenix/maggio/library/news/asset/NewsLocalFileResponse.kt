package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse
import fi.selbenix.maggio.library.util.LocalFileObserver
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Provides a WebResourceResponse for local file URL's that haven't been loaded to disk yet.
 * The inputstream that is returned in the WebResourceResponse will block the thread until the
 * file is loaded from disk, after which it will allow the WebView to read its contents.
 */
class NewsLocalFileResponse {
    companion object Factory {
        fun create(
            filePath: String,
            mimeType: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor
        ): WebResourceResponse {
            val inputStream = createFileWaitingInputStream(filePath, executor, callbackExecutor)
            return WebResourceResponse(mimeType, null, inputStream)
        }

        fun createFileWaitingInputStream(
            filePath: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor
        ): InputStream {
            val blockingInputStream = BlockingFileInputStream()
            // The disk check runs on the executor so create returns at once. The WebView then
            // blocks in read until fileIsOnDisk is called.
            executor.schedule({
                loadFromDisk(filePath, blockingInputStream, executor, callbackExecutor)
            }, 1, TimeUnit.MILLISECONDS)

            return blockingInputStream
        }

        private fun loadFromDisk(filePath: String, blockingInputStream: BlockingFileInputStream, executor: ScheduledExecutorService, callbackExecutor: Executor) {
            val file = File(filePath)
            // An existing file is opened at once. Otherwise the stream is opened from the
            // observer's callback, and reads return -1 if that takes over 60 seconds.
            if (file.exists()) {
                blockingInputStream.fileIsOnDisk(file)
            } else {
                LocalFileObserver(filePath, executor, callbackExecutor) {
                    blockingInputStream.fileIsOnDisk(file)
                }
            }
        }
    }
}
