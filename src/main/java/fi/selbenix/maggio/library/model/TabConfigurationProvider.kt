/*
 * Builds the list of tabs to show and sends it to the UpdateListener each time the list changes.
 * Tabs normally come from the user profile's configuration. A news tab is dropped when its feed
 * provider is missing or when the provider's last successful update has no visible items. The
 * class subscribes once to each feed URL and rebuilds the list whenever a feed switches between
 * having articles and having none. updateFromDatabase is a fallback that runs only when the
 * profile has no tab configurations.
 */
package fi.selbenix.maggio.library.model

import android.database.Cursor

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.richiekit.Log

import java.util.Arrays

class TabConfigurationProvider(private val userProfile: UserProfile, private val updateListener: UpdateListener) : UserProfile.AppConfigListener, NewsFeedProvider.NewsFeedUpdateListener {

    //region Public Interface

    var currentTabConfigurations: Array<TabConfiguration>? = null

    /**
     * Maps each feed URL to whether its last seen update had articles. If a key is present, that
     * provider already has this listener, so each URL is subscribed only once.
     */
    private val currentNewsContentStatus: HashMap<String, Boolean> = hashMapOf()

    /**
     * The listener is registered first, then the tabs are built at once, so updateListener is
     * called during construction.
     */
    init {
        userProfile.addAppConfigListener(this)
        updateFromUserProfile()
    }

    fun updateFromDatabase(cursor: Cursor) {
        if (userProfile.tabConfigurations != null) {
            Log.debug("Tab configuration exists, ignoring.")
            return
        }

        // Rewinds the cursor so that every row is read, even if it was already moved. Column 0
        // holds the product tag and column 1 the tab name.
        cursor.moveToPosition(-1)

        val tabConfigurations = mutableListOf<TabConfiguration>()

        while (cursor.moveToNext()) {
            val tabConfiguration = TabConfiguration().apply {
                name = cursor.getString(1)
                productTag = cursor.getString(0)
            }

            tabConfigurations.add(tabConfiguration)
        }

        // With no sort order the tabs keep the cursor's row order.
        userProfile.productSortOrder?.let { sortTabs(tabConfigurations, it) }

        currentTabConfigurations = tabConfigurations.toTypedArray()
        updateListener.onTabConfigurationUpdated(currentTabConfigurations!!)
    }

    //endregion

    //region Tab Ordering

    private fun sortTabs(tabConfigurations: MutableList<TabConfiguration>, sortOrder: Array<String>) {
        Log.debug("sortProducts: ${Arrays.toString(sortOrder)}")
        // Tags not in the sort order compare equal to each other, so the stable sortWith keeps
        // their relative order. Example: with order [a, b], the tags c, b, a sort to a, b, c.
        tabConfigurations.sortWith(Comparator { filter1, filter2 ->
            // Tab configurations which reference a product should be the first thing on the
            // list. If any filter references a product which is no longer in the sort order
            // list (e.g. a link to a product from previous config), the filter will go last.
            val tagA = filter1.productTag
            val tagB = filter2.productTag
            val indexA = indexOfTag(sortOrder, tagA)
            if (indexA == -1) {
                return@Comparator if (indexOfTag(sortOrder, tagB) == -1) 0 else 1
            }
            val indexB = indexOfTag(sortOrder, tagB)
            if (indexB == -1) {
                return@Comparator -1
            }
            if (indexA < indexB) {
                return@Comparator -1
            } else if (indexA > indexB) {
                return@Comparator 1
            }
            0
        })
    }

    /**
     * Linear search by string equality. It returns -1 when the needle is absent.
     */
    private fun indexOfTag(haystack: Array<String>, needle: String): Int {
        for (i in haystack.indices) {
            if (haystack[i] == needle) {
                return i
            }
        }

        return -1
    }

    //endregion

    //region User Profile Updates

    private fun updateFromUserProfile() {
        val tabs = userProfile.tabConfigurations

        listenToChangesInNewsContent(tabs)

        val availableTabs = mutableListOf<TabConfiguration>()

        tabs?.let {
            for (tab in it) {
                if (tab.isNewsTab) {
                    // A news tab is skipped when there is no factory or no provider for its URL.
                    val provider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(tab.newsFeedConfig.url)
                    if (provider == null) {
                        continue
                    }

                    // Without a successful update yet, the tab is shown regardless
                    if (provider.lastSuccessfulUpdate != null) {
                        // only show tabs with content ..
                        val newsFeed = provider.lastSuccessfulUpdate
                        val itemCount = newsFeed?.visibleItems?.count() ?: 0
                        if (itemCount < 1) {
                            continue
                        }
                    }
                }

                availableTabs.add(tab)
            }
        }

        // An empty array is still delivered when the profile has no tabs.
        val array = availableTabs.toTypedArray()
        currentTabConfigurations = array
        updateListener.onTabConfigurationUpdated(array)
    }

    override fun onAppConfigUpdated() {
        updateFromUserProfile()
    }

    private fun listenToChangesInNewsContent(tabConfigurations: Array<TabConfiguration>?) {
        tabConfigurations?.let {
            for (tab in it) {
                if (tab.isNewsTab) {
                    // Starting at true means a first update with no articles triggers a rebuild,
                    // while a first update with articles does not.
                    if (!currentNewsContentStatus.containsKey(tab.newsFeedConfig.url)) {
                        currentNewsContentStatus[tab.newsFeedConfig.url] = true

                        val provider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(tab.newsFeedConfig.url)
                        provider?.addListener(this)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds only when a feed flips between having and lacking articles. A null feed or null
     * articles count as empty. The flag is based on articles, while the tab filter checks
     * visibleItems of the provider's last successful update.
     */
    override fun onNewsFeedUpdated(url: String, newValues: NewsFeed?) {
        val hasContent = currentNewsContentStatus[url]
        if ((newValues?.articles?.isNotEmpty() ?: false) != hasContent) {
            currentNewsContentStatus[url] = (newValues?.articles?.isNotEmpty() ?: false)
            updateFromUserProfile()
        }
    }

    //endregion

    //region Interfaces

    interface UpdateListener {
        fun onTabConfigurationUpdated(tabs: Array<TabConfiguration>)
    }

    //endregion
}
