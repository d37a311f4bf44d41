/*
 * Keeps the current user's bookmark list, restored from shared preferences when constructed and
 * refreshed from the bookmarks endpoint with a conditional GET. Adds and removes go to the same
 * URL as POST and DELETE requests. While any edit is in flight, its bookmark sits in a pending
 * list that is overlaid on the cached list, and load skips the server response. A 403 on any
 * request refreshes the authorization token and, if that succeeds, calls the same method again
 * with the same arguments. A successful edit calls refresh to pull the updated list.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.net.URL
import java.nio.charset.Charset

class BookmarksProvider(
        private val url: URL,
        private val downloadQueue: IUrlDownloadQueue,
        private val preferences: SharedPreferences,
        private val userProfile: UserProfile,
        internal val authorizationTokenRefresher: AuthorizationTokenRefresher
) : BookmarksGateway {
    /**
     * Holds the ETag of the last response that parsed, sent as If-None-Match on the next load. It
     * is not persisted, so the first load after construction always asks for the full list.
     */
    internal var eTag: String? = null
    /**
     * Server list from the last parsed response, or the persisted copy; null when neither exists.
     */
    internal var _lastBookmarks: List<Bookmark>? = null
    /**
     * Each load call overwrites this. The parse, 403-failure and fall-through paths report through
     * this property rather than load's parameter, so they reach whichever callback was assigned
     * last.
     */
    internal lateinit var completion: ((List<Bookmark>?) -> Unit)
    /**
     * Number of add or remove requests still in flight; while it is above zero, load and refresh
     * do not fetch from the server.
     */
    internal var editRequestsCount = 0
    internal var bookmarksBeingAdded = mutableListOf<Bookmark>()
    internal var bookmarksBeingRemoved = mutableListOf<Bookmark>()

    /**
     * Overlays pending edits on the cached list, with pending additions first. Example: cached [A,
     * B], adding C, removing B gives [C, A]. With edits pending and no cached list, only the
     * additions are returned.
     */
    val lastBookmarks: List<Bookmark>?
        get() {
            if (bookmarksBeingAdded.isEmpty() && bookmarksBeingRemoved.isEmpty()) {
                return _lastBookmarks
            }

            val bookmarks = mutableListOf<Bookmark>()
            bookmarks.addAll(bookmarksBeingAdded)

            if (_lastBookmarks == null) {
                return bookmarks
            }

            _lastBookmarks?.forEach {
                if (!bookmarksBeingRemoved.contains(it)) {
                    bookmarks.add(it)
                }
            }

            return bookmarks
        }

    /**
     * Runs before any load, so the persisted list is visible immediately.
     */
    init {
        loadPersistedBookmarks()
    }

    fun load(completion: (List<Bookmark>?) -> Unit) {
        this.completion = completion

        val download = createDownload()
        // Lets the server answer 304 when the list is unchanged.
        if (eTag != null) {
            download.setRequestHeader("If-None-Match", eTag)
        }

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exeption: Exception?) {
                var bookmarksResponse: BookmarksResponse? = null

                // During edits the fetched body is not parsed, and the callback gets the overlaid
                // view unchanged.
                if (editRequestsCount > 0) {
                    completion(lastBookmarks)
                    return
                } else if (success && (download.httpStatusCode == 200 || download.httpStatusCode == 206)) {
                    try {
                        val bookmarkTypeToken = object : TypeToken<BookmarksResponse>() {

                        }.type
                        bookmarksResponse = Gson().fromJson<BookmarksResponse>(download.responseAsUTF8String, bookmarkTypeToken)
                        eTag = download.etag
                    } catch (exception: Exception) {
                        Log.error(exception)
                    }
                } else if (download.httpStatusCode == 403) {
                    // On 403 the token is refreshed. If that succeeds, load repeats with the same
                    // callback; otherwise the cached view is delivered.
                    authorizationTokenRefresher.refresh({ authorized ->
                        if (authorized) {
                            load(completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            this@BookmarksProvider.completion(lastBookmarks)
                        }
                    })
                    return
                }

                // A 304, other statuses and parse failures leave bookmarksResponse null, so the
                // cache and preferences stay as they were.
                if (bookmarksResponse != null) {
                    _lastBookmarks = bookmarksResponse.bookmarks
                    persistBookmarks()
                }

                this@BookmarksProvider.completion(lastBookmarks)
            }
        })

        downloadQueue.queueDownload(download)
    }

    fun refresh() {
        // Skipped during edits. The empty callback still replaces the completion property when
        // load runs.
        if (editRequestsCount > 0) {
            return
        }

        load({})
    }

    private fun loadPersistedBookmarks() {
        val gson = Gson()
        val listType = object : TypeToken<List<Bookmark>>() {

        }.getType()

        // With no saved value, getString returns null, Gson returns null, and the cache stays
        // empty.
        _lastBookmarks = gson.fromJson<List<Bookmark>>(preferences.getString("saved_bookmarks", null), listType)
    }

    internal fun persistBookmarks() {
        // apply writes to preferences asynchronously.
        preferences.edit().putString("saved_bookmarks", Gson().toJson(_lastBookmarks)).apply()
    }

    private fun createDownload(): URLDownload {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)

        // Without an authorization value, the error is only logged and the request is still
        // returned without the header.
        userProfile.authorization?.let {
            download.setRequestHeader("Authorization", it)
        } ?: Log.error("Authorization token is needed to access bookmarks endpoint")

        return download
    }

    /**
     * Reads the overlaid view, so a pending addition already counts as bookmarked and a pending
     * removal does not.
     */
    override fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean {
        if (lastBookmarks == null) {
            return false
        }

        lastBookmarks?.forEach {
            if (it.issueUuid == issueUuid && it.pageNumber == pageNumber) return true
        }

        return false;
    }

    override fun addBookmark(pageNumber: Int, title: String, issueUuid: String, completion: BookmarksGateway.BookmarksGatewayCallback) {

        val download = createDownload().apply {
            setRequestMethod(URLDownload.RequestMethod.POST)
            setContentType("application/json")
            bytesToUpload = Gson().toJson(hashMapOf(
                    "description" to title,
                    "issue_uuid" to issueUuid,
                    "page_number" to pageNumber
            )).toByteArray(Charset.forName("UTF-8"))
        }

        // Local entry with a null fourth field, used only to track the pending addition.
        val bookmark = Bookmark(title, issueUuid, pageNumber, null)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exeption: Exception?) {
                // The counter and pending entry are cleared before branching, so a 403 retry
                // re-registers them through addBookmark.
                editRequestsCount--
                bookmarksBeingAdded.remove(bookmark)

                // Any 2xx counts as success. refresh does nothing if other edits are still
                // pending.
                if (success && download.httpStatusCode / 100 == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (download.httpStatusCode == 403) {
                    authorizationTokenRefresher.refresh({ authorized ->
                        if (authorized) {
                            addBookmark(pageNumber, title, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            completion.onRequestFinished(false)
                        }
                    })
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })

        // Registered before queueing, so lastBookmarks shows the addition right away.
        editRequestsCount++
        bookmarksBeingAdded.add(bookmark)
        downloadQueue.queueDownload(download)

    }

    override fun removeBookmark(pageNumber: Int, issueUuid: String, completion: BookmarksGateway.BookmarksGatewayCallback) {
        val download = createDownload().apply {
            setRequestMethod(URLDownload.RequestMethod.DELETE)
            setContentType("application/json")
            // The DELETE carries a body with a list of deletions identified by issue UUID and page
            // number.
            bytesToUpload = Gson().toJson(hashMapOf(
                    "deletions" to listOf(hashMapOf(
                            "issue_uuid" to issueUuid,
                            "page_number" to pageNumber
                    ))
            )).toByteArray(Charset.forName("UTF-8"))
        }

        // Tracking entry built from the issue and page; the getter drops cached entries for which
        // bookmarksBeingRemoved.contains reports a match.
        val bookmark = Bookmark("", issueUuid, pageNumber, null)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exeption: Exception?) {
                // Cleared before branching, so a 403 retry goes through removeBookmark and
                // registers the entry again.
                editRequestsCount--
                bookmarksBeingRemoved.remove(bookmark)

                if (success && download.httpStatusCode / 100 == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (download.httpStatusCode == 403) {
                    authorizationTokenRefresher.refresh({ authorized ->
                        if (authorized) {
                            removeBookmark(pageNumber, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            completion.onRequestFinished(false);
                        }
                    })
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })

        editRequestsCount++
        bookmarksBeingRemoved.add(bookmark)
        downloadQueue.queueDownload(download)

    }

    /**
     * Shape of the GET response body, parsed by load.
     */
    data class BookmarksResponse(
            @SerializedName("bookmarks") val bookmarks: List<Bookmark>
    )
}
