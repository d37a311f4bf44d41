/*
 * Decides whether the user may read full news articles, either through a free-access flag or by
 * holding access to one of the latest issues whose product tag is in a configured list. A
 * LatestIssuesLoader, created only when both a context and a loader manager are given, supplies
 * that filtered issue list through its listener. refresh starts a reload, and the optional
 * completion runs once that reload delivers issues.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import fi.selbenix.maggio.library.entitlements.IssueAccess
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.LatestIssuesLoader
import fi.selbenix.maggio.library.ui.DatabaseIssue

class NewsAccess(
    private val freeFullArticleAccess: Boolean,
    private val allAccessEntitlementProductTags: Array<String>?,
    context: Context?,
    fragment: Fragment?,
    manager: LoaderManager?,
    private val entitlementsProvider: IssueAccessInformationProvider? = null
) {

    private val latestIssuesLoader: LatestIssuesLoader?
    private var allAccessEntitlementIssues: List<DatabaseIssue>? = null
    /**
     * Holds one pending completion. A new refresh(completion) replaces any earlier one, and the
     * listener clears it after it has run once.
     */
    private var refreshCompletionCallback: (() -> Unit)? = null

    init {
        latestIssuesLoader = if (context != null && manager != null) {
            LatestIssuesLoader(
                    context,
                    fragment,
                    manager,
                    null,
                    LOADER_ID
            )
        } else {
            null
        }

        latestIssuesLoader?.setListener(object: IssueLoader.IssueLoaderListener {
            override fun onIssuesLoaded(loader: IssueLoader, issues: MutableList<DatabaseIssue>) {
                allAccessEntitlementProductTags?.let { allAccessEntitlementProductTags ->
                    allAccessEntitlementIssues = issues
                        .filter {
                            it.productTag.let(allAccessEntitlementProductTags::contains)
                        }
                }
                refreshCompletionCallback?.invoke()
                refreshCompletionCallback = null
            }
        })
    }

    /**
     * Stays false when free access is off and no load has delivered issues yet, no product tags
     * are configured, or no entitlements provider is set.
     */
    val userHasAccessToFullArticles: Boolean
        get() {
            if (freeFullArticleAccess) {
                return true
            }

            return allAccessEntitlementIssues?.find {
                entitlementsProvider?.accessToIssue(it) == IssueAccess.HAS_ACCESS
            } != null
        }

    fun refresh() {
        latestIssuesLoader?.refresh()
    }

    fun refresh(completion: () -> Unit) {
        refreshCompletionCallback = completion
        latestIssuesLoader?.refresh()
    }
}
