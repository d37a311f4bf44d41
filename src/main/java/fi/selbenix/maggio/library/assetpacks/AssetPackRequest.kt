/*
 * Downloads one asset pack manifest and its assets through Fetch, then reports an AssetPack over
 * the downloaded directory. requestAssetPack stores the completion and starts the download on the
 * file-system executor. This object acts as the download delegate, and its success and failure
 * callbacks post the completion to callbackQueue. The manifest file and the "-assets" directory
 * are both named from the manifest URL under baseDir, so repeated requests for one URL reuse the
 * same paths.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics

import fi.selbenix.maggio.library.util.ExecutorPool
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiekit.UiThreadExecutor
import fi.selbenix.richiekit.async.RunnableHandlerQueue
import fi.selbenix.richiekit.files.SafeFileNamer
import fi.selbenix.richiekit.interfaces.RunnableQueue

import java.io.File

class AssetPackRequest(
    private val manifestUrl: String,
    private val baseDir: String,
    private val fetch: Fetch,
    private val displayDpiScale: Float,
    private val drawableTargetDensity: DisplayMetrics
) : Download.DownloadDelegate {

    private val callbackQueue: RunnableQueue = RunnableHandlerQueue().newQueue()
    private val backgroundExecutor = ExecutorPool.fsExecutor
    /**
     * Set by requestAssetPack, so a second call replaces the earlier completion.
     */
    private var completion: ((AssetPack?, Boolean) -> Unit)? = null
    /**
     * Holds the running download, and both delegate outcomes clear it.
     */
    private var download: Download? = null

    fun requestAssetPack(completion: (AssetPack?, Boolean) -> Unit) {
        this.completion = completion
        backgroundExecutor.execute {
            val manifestFilePath = manifesFilePath()
            val assetsDirPath = assetsDirPath()
            val assetsDir = File(assetsDirPath)
            // If the directory cannot be created the request ends here, and this completion runs
            // on the background executor rather than through callbackQueue.
            if (!assetsDir.exists() && !assetsDir.mkdirs()) {
                this.completion?.invoke(null, false)
                return@execute
            }

            this.download = fetch.startDownloadingManifest(this.manifestUrl, manifestFilePath, assetsDirPath, this)
        }
    }

    private fun manifesFilePath(): String {
        val fileName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
        val file = File(baseDir, fileName)
        return file.absolutePath
    }

    private fun assetsDirPath(): String {
        // For a URL that yields the component X, the manifest goes to baseDir/X and the assets to
        // baseDir/X-assets.
        val assetsDirName = "${SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)}-assets"
        val file = File(baseDir, assetsDirName)
        return file.absolutePath
    }

    override fun onDownloadSuccess(download: Download) {
        this.download = null
        // The pack reuses the file-system executor for its asynchronous drawable loads and the UI
        // thread executor for delivering their results.
        val assetPack = AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale, UiThreadExecutor.INSTANCE, backgroundExecutor)
        callbackQueue.post {
            completion?.invoke(assetPack, true)
        }
    }

    override fun onDownloadFail(download: Download, exception: Exception) {
        this.download = null
        callbackQueue.post {
            completion?.invoke(null, false)
        }
    }

    /**
     * Progress and per-file events are ignored.
     */
    override fun onDownloadProgress(download: Download, bytesDownloaded: Long, totalBytes: Long) {
    }

    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
    }

    companion object {
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }
}
