/*
 * Supplies the pages of a library view pager together with the titles and icons of the matching
 * tab bar. The first pages come from an array of tab configurations. Fixed pages follow: a
 * bookmarks page when a bookmarks provider exists and isMaggioEnabled is true, a downloaded-issues
 * page when isMaggioEnabled is true, and a settings page that is always last. Every fixed-page
 * check is measured back from count, so the fixed pages move whenever setTabConfigurations
 * replaces the array; that call notifies the pager and then the Callbacks listener. Fragments
 * built by getItem are kept by position until destroyItem drops them, and getItemPosition(Any)
 * tells the pager which fragments still fit after a change.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.res.ResourcesCompat
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsFragment
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.UrlAnalyticsDecoratorHolder

import java.util.Arrays

/**
 * allAccessEntitlementProductTags is passed unchanged to latest-issues and news fragments, while
 * productAccessGroupDisplay is passed only to springboard fragments.
 */
class LibraryPageAdapter(
    private val localeContext: LocaleContext,
    fm: FragmentManager,
    private val context: Context,
    private val productAccessGroupDisplay: ProductAccessGroupDisplay?,
    private val listener: LibraryPageAdapter.Callbacks,
    private val isMaggioEnabled: Boolean,
    private val allAccessEntitlementProductTags: Array<String>?
) : FragmentStatePagerAdapter(fm) {

    /**
     * Stays null until the first setTabConfigurations call; while it is null, count covers only
     * the fixed pages and configuration titles are empty.
     */
    private var tabConfigurations: Array<TabConfiguration>? = null
    /**
     * Holds the fragments the pager currently has, keyed by page position; getItem adds entries
     * and destroyItem removes them, so getFragmentAt returns null for pages that are not alive.
     */
    private val registeredFragments = SparseArray<Fragment>()
    /**
     * Grows by the previous configuration count each time setTabConfigurations receives differing
     * content, e.g. from 0 to 3 when three earlier tabs are replaced.
     */
    private var itemIdentifierStart: Int = 0

    private val firstAdSlotIdentifier: String?
        get() {
            val tabConfigurations = tabConfigurations ?: return null
            // Takes the ad slot of the first configuration whose news feed config has one, and
            // every news tab receives this same value; e.g. configs [no feed, feed without slot,
            // feed with slot A] give A.
            return tabConfigurations.firstOrNull { it.newsFeedConfig != null && it.newsFeedConfig!!.adSlotIdentifier != null }?.newsFeedConfig?.adSlotIdentifier
        }

    val tabTitleProvider: TabTitleProvider

    init {
        // The tab bar reads titles, title views and count live from the adapter, so it follows
        // configuration changes without being rebuilt.
        this.tabTitleProvider = object : TabTitleProvider {
            override fun getTitle(i: Int): String {
                return this@LibraryPageAdapter.getPageTitle(i).toString()
            }

            override fun getTitleView(i: Int): View {
                return this@LibraryPageAdapter.getViewForIndex(i)
            }

            override fun getTabGroup(i: Int): TabGroup {
                // The last one or two pages (downloads and settings) and the bookmarks page go to
                // the right group; e.g. with count 7 and Maggio enabled, positions 5 and 6 match
                // the first test.
                if (i >= count - (if (isMaggioEnabled) 2 else 1) || positionIsBookmarks(i)) {
                    return TabGroup.TAB_GROUP_RIGHT
                }
                val tabConfigurations = this@LibraryPageAdapter.tabConfigurations
                if (tabConfigurations != null && i < tabConfigurations.size) {
                    // Pinning values 0, 1 and 2 map to center, left and right; any other value, or
                    // an index past the configurations, falls through to center.
                    when (tabConfigurations[i].getPinning()) {
                        0 -> return TabGroup.TAB_GROUP_CENTER
                        1 -> return TabGroup.TAB_GROUP_LEFT
                        2 -> return TabGroup.TAB_GROUP_RIGHT
                    }
                }
                return TabGroup.TAB_GROUP_CENTER
            }

            override fun getCount(): Int {
                return this@LibraryPageAdapter.count
            }
        }
    }

    fun clear() {
        // An IllegalStateException from the refresh is swallowed, so clear never passes it on to
        // the caller.
        try {
            notifyDataSetChanged()
        } catch (e: IllegalStateException) {
            // ignored
        }

    }

    fun setTabConfigurations(tabConfigurations: Array<TabConfiguration>) {
        // Arrays.equals compares element by element with equals, so a null previous array counts
        // as differing from any new array.
        val changed = !Arrays.equals(this.tabConfigurations, tabConfigurations)
        val previousCount = if (this.tabConfigurations != null) this.tabConfigurations!!.size else 0

        if (changed) {
            itemIdentifierStart += previousCount
        }

        this.tabConfigurations = tabConfigurations
        // The pager is notified even when nothing changed, so getItemPosition runs on every call;
        // the listener learns afterwards whether the content really differed.
        notifyDataSetChanged()
        listener.onPagesChanged(changed)
    }

    fun getFragmentAt(i: Int): Fragment? {
        return registeredFragments.get(i)
    }

    override fun getItem(i: Int): Fragment? {
        val fragment = createFragment(i)
        if (fragment != null) {
            // Only non-null fragments are recorded, so getFragmentAt never maps a position to a
            // page that produced no fragment.
            registeredFragments.put(i, fragment)
        }
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        // Removing the entry after the superclass call keeps getFragmentAt from returning
        // fragments the pager has released.
        registeredFragments.remove(position)
    }

    /**
     * @param i the index into the list (or one of our settings items)
     * @return a fragment to display at this index
     */
    private fun createFragment(i: Int): Fragment? {
        // Fixed pages are checked before the configurations so their positions take priority; the
        // count - 3 bookmarks position is taken only when showBookmarks is true.
        if (positionIsBookmarks(i)) {
            return BookmarksFragment.newInstance()
        }
        if (i == count - 2 && isMaggioEnabled) { // downloaded issues is second to last
            return DownloadedIssuesFragment.newInstance()
        }
        if (i == count - 1) { // settings is always last
            return SettingsPageFragment.newInstance()
        }

        // Without configurations every valid position is a fixed page, so reaching this line means
        // an unexpected position; it is answered with settings in preview and with null otherwise.
        val tabConfigurations = tabConfigurations ?: return if (LibraryDeployment.INSTANCE.isPreview()) {
            // during preview, fall back to settings
            SettingsPageFragment.newInstance()
        } else {
            null
        }
        val configuration = tabConfigurations[i]

        // The branches are tried in this order, so a configuration with main product tags becomes
        // a latest-issues page even if it is also a news tab or has a content URL.
        if (configuration.mainProductTags != null) {
            return LatestIssuesFragment.newInstance(
                configuration.mainProductTags,
                configuration.secondaryProductTags,
                configuration.publishDateAdditionalSecondaryProductTags,
                configuration.publishDateTimezone,
                configuration.newsFeedConfig,
                i,
                allAccessEntitlementProductTags
            )
        } else if (configuration.isNewsTab) {
            val newsFeedConfig = configuration.newsFeedConfig
            return NewsFragment.newInstance(
                i,
                newsFeedConfig,
                firstAdSlotIdentifier,
                allAccessEntitlementProductTags
            )
        } else if (configuration.contentUrl != null) {
            val urlAnalyticsDecorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator()
            // When an analytics decorator is registered, the page loads the decorated URL; when
            // there is none, or it returns null, the plain URL is used.
            val contentUrl = urlAnalyticsDecorator?.decorateUrl(configuration.contentUrl)
                ?: configuration.contentUrl
            return WebFragment.newInstance(contentUrl, i)
        } else if (configuration.getProductTags() != null) {
            return ProductsFragment.newInstance(configuration.getProductTags(), i, configuration.newsFeedConfig)
        } else if (configuration.springboardTabs != null) {
            // Springboard entries are resolved against the whole configuration array, including
            // configurations that are also shown as their own tabs.
            val tabs = getSpringboardTabs(configuration.springboardTabs, tabConfigurations)
            return SpringboardFragment.newInstance(
                tabs, i,
                configuration.editorialPicksConfiguration, productAccessGroupDisplay
            )
        } else {
            if (LibraryDeployment.INSTANCE.isPreview()) {
                // during preview, fall back to settings
                return SettingsPageFragment.newInstance()
            }
        }
        // Outside preview, a configuration that matches no branch produces no fragment.
        return null
    }

    private fun getSpringboardTabs(
        identifiers: Array<String>,
        configurations: Array<TabConfiguration>
    ): Array<SpringboardTab> {
        val tabs = ArrayList<SpringboardTab>()
        // The output follows the order of identifiers, and identifiers with no matching
        // configuration are skipped silently; e.g. identifiers [b, x] over configs a and b (with
        // tags) give one tab, for b.
        for (tabIdentifier in identifiers) {
            for (configuration in configurations) {
                if (tabIdentifier == configuration.identifier) {
                    val productTags = configuration.getProductTags()
                    if (productTags == null) {
                        Log.warn("No product tags in tab configuration.")
                    } else {
                        tabs.add(SpringboardTab(tabIdentifier, productTags))
                    }
                    // The search stops at the first match even when that configuration had no
                    // product tags, so a later configuration with the same identifier is never
                    // consulted.
                    break
                }
            }
        }
        return tabs.toTypedArray()
    }

    /**
     * Returns the index of the first configuration with this identifier, which is also its page
     * index because configuration pages come first; returns POSITION_NONE when nothing matches or
     * nothing is loaded.
     */
    fun getItemPosition(tabIdentifier: String): Int {
        val configurations = tabConfigurations ?: return POSITION_NONE
        val length = configurations.size
        for (i in 0 until length) {
            if (tabIdentifier == configurations[i].identifier) {
                return i
            }
        }
        return POSITION_NONE
    }

    /**
     * The pager calls this after notifyDataSetChanged: returning a position keeps the fragment
     * there, while POSITION_NONE makes the pager destroy it and create a new one.
     */
    override fun getItemPosition(fragment: Any): Int {
        if (fragment is BookmarksFragment) {
            // Fixed pages are reported by type relative to the new count, so they move when the
            // number of tabs changes without being rebuilt.
            return count - 3
        }
        if (fragment is DownloadedIssuesFragment) {
            return count - 2
        }
        if (fragment is SettingsPageFragment) {
            return count - 1
        }
        val tabConfigurations = tabConfigurations
        if (tabConfigurations != null) {
            if (tabConfigurations.isEmpty()) {
                Log.warn("asked for position of ProductsFragment when no products loaded?, fragment: $fragment")
                return POSITION_NONE
            }
            // Every configuration-backed fragment must implement TabConfigEquality; any other
            // fragment type throws here.
            if (fragment !is TabConfigEquality) {
                throw IllegalStateException("Fragment type not supported")
            }
            val position = fragment.position
            if (position >= tabConfigurations.size) {
                Log.warn("Fragment does not have an associated tab configuration")
                return POSITION_NONE
            }
            // A fragment stays only if the configuration now at its recorded position still
            // matches it; e.g. after a reorder, a fragment recorded at 2 whose config moved to 0
            // is recreated.
            return if (fragment.matches(tabConfigurations[position])) {
                position
            } else {
                POSITION_NONE
            }
        }
        return POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence {
        val count = count
        if (positionIsBookmarks(position)) {
            return localeContext.getString(R.string.ui_tab_title_bookmarks)
        }
        if (isMaggioEnabled && position == count - 2) { // downloaded issues is second to last
            return localeContext.getString(R.string.ui_tab_title_downloads)
        }
        if (position == count - 1) { // settings is always last
            return localeContext.getString(R.string.ui_menu_title_settings)
        }
        // Titles follow the same page layout as createFragment; configurations not yet loaded, an
        // out-of-range position or a configuration without a name all give an empty title.
        val tabConfigurations = tabConfigurations ?: return ""/* we're waiting for data */

        if (position < 0 || position >= tabConfigurations.size) {
            Log.error("Postion out of tabConfigurations bound")
            return ""
        }
        return tabConfigurations[position].name ?: ""
    }

    interface Callbacks {
        /**
         * Called when the pages in LibraryPageAdapter change.
         * @param complete This is true when the new tab configurations differ from the previous ones.
         */
        fun onPagesChanged(complete: Boolean)
    }

    override fun getCount(): Int {
        // One fixed page, or two when Maggio is enabled, plus one per configuration, plus
        // bookmarks; e.g. 4 configurations with Maggio and bookmarks give 2 + 4 + 1 = 7.
        val maggioAxedPages = if (isMaggioEnabled) 2 else 1
        val configurationCount = if (tabConfigurations != null) tabConfigurations!!.size else 0

        return maggioAxedPages + configurationCount + if (showBookmarks()) 1 else 0
    }

    private fun getViewForIndex(position: Int): View {
        val count = count
        val resources = context.resources
        val assetPack = AssetPackHolder.assetPack
        // Each fixed page shows an icon from the current asset pack when the pack has the named
        // image, and a bundled drawable otherwise; configuration tabs get an empty TextView.
        if (positionIsBookmarks(position)) {
            val imageView = ImageView(context)
            val bookmarkImage = assetPack?.getDrawable("bookmark-tabbar-icon.png")
            if (bookmarkImage != null) {
                imageView.setImageDrawable(bookmarkImage)
            } else {
                imageView.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_bookmark_black_24dp,
                        null
                    )
                )
            }
            return imageView
        }
        if (isMaggioEnabled && position == count - 2) { // downloaded issues is second to last
            val imageView = ImageView(context)
            val archiveImage = assetPack?.getDrawable("archive-tabbar-icon.png")
            if (archiveImage != null) {
                imageView.setImageDrawable(archiveImage)
            } else {
                imageView.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_archive_black_24dp,
                        null
                    )
                )
            }
            return imageView
        }
        if (position == count - 1) { // settings is always last
            val imageView = ImageView(context)
            val settingsImage = assetPack?.getDrawable("settings-tabbar-icon.png")
            if (settingsImage != null) {
                imageView.setImageDrawable(settingsImage)
            } else {
                imageView.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_settings_black_24dp,
                        null
                    )
                )
            }
            return imageView
        }
        return TextView(context)
    }

    private fun positionIsBookmarks(position: Int): Boolean {
        // With bookmarks, the pages run as configurations, then bookmarks at count - 3, then
        // downloads and settings; when bookmarks are hidden, count - 3 can be a configuration, so
        // the second check is needed.
        return position == count - 3 && showBookmarks()
    }

    private fun showBookmarks(): Boolean {
        // This is evaluated on every call, so a bookmarks provider appearing or disappearing
        // changes count and the positions of all fixed pages.
        return BookmarksProviderHolder.bookmarksProvider() != null && isMaggioEnabled
    }
}
