/*
 * Downloads editorial picks JSON into memory through a download queue, parses it with Gson, and
 * caches the last group that parsed. It sends the stored ETag as If-None-Match and keeps the new
 * ETag only after a successful parse, so an unchanged response leaves the cached group in use.
 * Completion always receives the cached group, which stays null until some parse succeeds.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.net.URL

class EditorialPicksProvider(private val url: URL,
                             private val downloadQueue: IUrlDownloadQueue) {
    var lastEditorialPicksGroup: EditorialPicksGroup? = null

    fun load(completion: (editorialPicksGroup: EditorialPicksGroup?) -> Unit) {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        eTag?.let {
            download.setRequestHeader("If-None-Match", it)
        }
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(completedDownload: URLDownload, success: Boolean, exception: Exception?) {
                var editorialPicksGroup: EditorialPicksGroup? = null
                    if (editRequestsCount > 0) return

                    // Only 200 and 206 bodies are parsed; a 304 or a failed download skips
                    // straight to returning the previous group.
                    if (success && (completedDownload.httpStatusCode == 200 || completedDownload.httpStatusCode == 206)) {
                        try {
                            val type = object: TypeToken<EditorialPicksGroup>() {}.type
                            editorialPicksGroup = Gson().fromJson(completedDownload.responseAsUTF8String, type)
                            // Set after fromJson, so a body that fails to parse does not replace
                            // the stored ETag.
                            eTag = completedDownload.etag
                        } catch (ex: Exception) {
                            Log.error(ex)
                        }
                    }
                    editorialPicksGroup?.let {
                        lastEditorialPicksGroup = it
                    }
                completion(lastEditorialPicksGroup)
            }
        })
        downloadQueue.queueDownload(download)
    }

    private var eTag: String? = null

    private var editRequestsCount: Int = 0
}
