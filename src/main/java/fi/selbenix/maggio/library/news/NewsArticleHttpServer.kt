/*
 * Serves article assets over HTTP on localhost, with NewsArticleHttpServerImplementation passing
 * every request back to handleRequest here. Each request path names an article UUID and an asset.
 * The asset resolves to a file in one of three places: the MRAID script from a provider, a file
 * under the app asset pack directory, or the article's own asset directory once the article is
 * found to list that asset. A resolved file is returned as a chunked stream built by
 * NewsLocalFileResponse on the given executors, with a MIME type taken from the URL extension.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.iki.elonen.NanoHTTPD
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.richiekit.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

internal class NewsArticleHttpServer(
        private val articlesProvider: NewsFullArticlesProvider,
        private val mraidFileProvider: () -> File?,
        private val executor: ScheduledExecutorService,
        private val callbackExecutor: Executor,
        port: Int
) : HttpServerResponseProvider {

    private val mimeTypeMap = MimeTypeMap.getSingleton()
    private val server = NewsArticleHttpServerImplementation(this@NewsArticleHttpServer, port)

    fun start() {
        // NanoHTTPD's start takes a socket read timeout in milliseconds, here 5000, and false so
        // that its listener thread is not a daemon.
        server.start(5000, false)
        Log.debug("NewsArticleHttpServer: Starting at port ${server.listeningPort}")
    }

    fun stop() {
        server.stop()
        Log.debug("NewsArticleHttpServer: Stopping at port ${server.listeningPort}")
    }

    val listeningPort: Int
        get() = server.listeningPort

    override fun handleRequest(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        Log.debug("NewsArticleHttpServer: Handling request ${session.uri}")

        // Request paths look like /<article uuid>/<asset path>
        val uri = session.uri.split("/")
        // Splitting /uuid/images/a.jpg gives an empty first element, then the UUID, then the asset
        // segments, so fewer than three parts means no asset was named.
        if (uri.size < 3) {
            return badRequestResponse()
        }

        val assetName = uri.subList(2, uri.size).joinToString("/")
        val articleUuidString = uri[1]

        val articleUuid = try {
            UUID.fromString(articleUuidString)
        } catch (e: IllegalArgumentException) {
            return badRequestResponse()
        }

        val assetFile: File = if (assetName == "mraid.js") {
            // A missing MRAID file is treated as a server-side problem, so it gives 500 rather
            // than 404.
            mraidFileProvider.invoke()?.absoluteFile ?: return internalErrorResponse()
        } else {
            if (assetName.startsWith("app-assets/")) {
                val appAssetPackDir = articlesProvider.feedAssetDirForArticle(articleUuid)?.appAssetPackDir?.invoke() ?: return notFoundResponse()
                // Index 3 skips the app-assets segment, so /uuid/app-assets/fonts/x.ttf resolves
                // fonts/x.ttf inside the pack directory.
                val assetPath = uri.subList(3, uri.size).joinToString("/")
                val appAssetFile = File(appAssetPackDir, assetPath)
                if (!isInsideDirectory(appAssetFile, File(appAssetPackDir, ""))) {
                    return badRequestResponse()
                }
                appAssetFile
            } else {
                // An unknown UUID gives 400, while a known article that does not list the named
                // asset gives 404.
                val article: NewsArticle = articlesProvider.articleForUuid(articleUuid) ?: return badRequestResponse()
                val hasAsset = article.hasAsset(assetName)
                if (!hasAsset) {
                    return notFoundResponse()
                }

                val articleUuidPath = articlesProvider.feedAssetDirForArticle(articleUuid)?.assetDirPathForArticle(articleUuidString)
                File(articleUuidPath, assetName)
            }
        }

        val mimeType = mimeTypeForFile(session.uri)

        val responseStatus = NanoHTTPD.Response.Status.OK
        val ncInputStream = NewsLocalFileResponse.Factory.createFileWaitingInputStream(assetFile.absolutePath, executor, callbackExecutor)

        return NanoHTTPD.newChunkedResponse(responseStatus, mimeType, ncInputStream)
    }

    private fun internalErrorResponse(): NanoHTTPD.Response {
        return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.INTERNAL_ERROR,
                NanoHTTPD.MIME_HTML,
                ""
        )
    }

    private fun badRequestResponse(): NanoHTTPD.Response {
        return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                NanoHTTPD.MIME_HTML,
                ""
        )
    }

    private fun notFoundResponse(): NanoHTTPD.Response {
        return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.NOT_FOUND,
                NanoHTTPD.MIME_HTML,
                ""
        )
    }

    private fun mimeTypeForFile(url: String): String {
        return mimeType(url, mimeTypeMap)
    }

    private fun isInsideDirectory(file: File, directory: File): Boolean {
        val directoryPath = directory.canonicalPath
        // The trailing separator stops a sibling such as /pack2 from matching the prefix /pack.
        // Canonical paths resolve .. segments and links before the comparison.
        val prefix = if (directoryPath.endsWith(File.separator)) directoryPath else directoryPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

}
