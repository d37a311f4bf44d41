/*
 * Shows a grid with one representative issue per springboard tab, split into an accessible and an
 * inaccessible section, with an optional editorial picks footer. newInstance packs the tabs,
 * position and optional configurations into the arguments, and onCreate reads them back to build
 * the adapter and a MultiProductLoader over every product tag of every tab. onCreateView wires the
 * grid and starts loading, and onResume repeats that load. onIssuesLoaded picks the first issue
 * per tab, groups the picks by entitlement and hands the sections to the adapter. Clicks go to the
 * hosting activity through SpringboardCallbacks, which onAttach requires it to implement.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksProvider
import fi.selbenix.maggio.library.entitlements.IssueAccess
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.EditorialPicksGroupView
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

/**
 * Identifier handed to MultiProductLoader together with this fragment's loaderManager.
 */
private const val ISSUES_LOADER_ID = 2

/**
 * Argument keys are written in newInstance and read in onCreate, so both sides must use the same
 * constants.
 */
private const val KEY_POSITION = "position"

private const val KEY_PRODUCTS = "products"
private const val KEY_EDITORIAL_PICKS = "editorial_picks"
private const val KEY_PRODUCT_ACCESS_GROUP_DISPLAY = "product_access_group_display"

class SpringboardFragment : Fragment(), IssueLoader.IssueLoaderListener, ScrollableFragment, TabConfigEquality {
    /**
     * Backed by the argument read in onCreate, so it is 0 until onCreate has run.
     */
    override fun getPosition(): Int = _position

    private lateinit var gridView: RecyclerView
    private lateinit var layoutManager: DynamicColumnsGridLayoutManager
    private lateinit var issuesLoader: MultiProductLoader
    private lateinit var adapter: SpringboardAdapter
    /**
     * Tab order decides the order in which the picked issues are shown, and each tab may own
     * several product tags.
     */
    private lateinit var springboardTabs: Array<SpringboardTab>
    private var _position: Int = 0
    private var editorialPicksConfiguration: EditorialPicksConfiguration? = null
    private var editorialPicksProvider: EditorialPicksProvider? = null
    private var editorialPicksGroupView: EditorialPicksGroupView? = null
    private var productAccessGroupDisplay: ProductAccessGroupDisplay? = null
    private var springboardCallbacks: SpringboardCallbacks? = null
    /**
     * Holds only the issues picked per tab, in tab order, not the full loaded list.
     */
    private var issues: List<DatabaseIssue>? = null

    private val issueAccessProvider: MultiEntitlementsProvider = MultiEntitlementsProviderHolder.getMultiEntitlementsProvider()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Throws when the fragment was created without arguments, so instances must come from
        // newInstance.
        val args = arguments!!
        springboardTabs = (args.getSerializable(KEY_PRODUCTS) as SpringboardTabsInfo).productTags
        _position = args.getInt(KEY_POSITION)

        editorialPicksConfiguration = args.getParcelable(KEY_EDITORIAL_PICKS)
        productAccessGroupDisplay = args.getParcelable(KEY_PRODUCT_ACCESS_GROUP_DISPLAY)

        // The provider exists only when a configuration with a URL was passed, and every later
        // editorial picks step checks for it.
        editorialPicksConfiguration?.url?.let {
            editorialPicksProvider = EditorialPicksProvider(it, AppdataNetworkingHolder.INSTANCE.appdataNetworking as IUrlDownloadQueue)
        }

        // Setup adapter and loader
        val context = this.context!!
        adapter = SpringboardAdapter(context, true, ::onIssueClick)
        // The loader queries the union of all tabs' product tags, and the per-tab filtering
        // happens later in onIssuesLoaded.
        issuesLoader = MultiProductLoader(context, this, loaderManager, allProductTagsFromSpringboardTabs(springboardTabs), ISSUES_LOADER_ID)
        issuesLoader.setListener(this)

        super.onCreate(savedInstanceState)
    }

    /**
     * Flattens the tabs' tags in order, keeping duplicates: tabs {a, b} and {c} give [a, b, c].
     */
    private fun allProductTagsFromSpringboardTabs(springboardTabs: Array<SpringboardTab>): Array<String> {
        val result = mutableListOf<String>()
        springboardTabs.forEach {
            result.addAll(it.productTags)
        }
        return result.toTypedArray()
    }

    //-- Construction

    companion object {
        @JvmStatic
        fun newInstance(products: Array<SpringboardTab>, position: Int, editorialPicksConfiguration: EditorialPicksConfiguration?, productAccessGroupDisplay: ProductAccessGroupDisplay?): SpringboardFragment {
            val args = Bundle()
            args.putSerializable(KEY_PRODUCTS, SpringboardTabsInfo(products))
            args.putInt(KEY_POSITION, position)
            args.putParcelable(KEY_EDITORIAL_PICKS, editorialPicksConfiguration)
            args.putParcelable(KEY_PRODUCT_ACCESS_GROUP_DISPLAY, productAccessGroupDisplay)

            val fragment = SpringboardFragment()
            fragment.arguments = args
            return fragment
        }
    }

    //-- View lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_springboard_tabs, container, false)
                ?: return null

        // The footer view is created only with a provider, and any cached group is shown at once
        // before a fresh load finishes.
        if (editorialPicksProvider != null) {
            editorialPicksGroupView = inflater.inflate(R.layout.m_editorial_picks_group, container, false) as EditorialPicksGroupView
            editorialPicksProvider?.lastEditorialPicksGroup?.let {
                editorialPicksGroupView?.setEditorialPickGroup(it)
            }
            editorialPicksGroupView?.clickItemListener = ::onEditorialClick
        }

        // Passes null when no provider exists, so the adapter then has no footer.
        adapter.setFooter(editorialPicksGroupView)

        val context = this.context!!

        gridView = view.findViewById(R.id.m_springboard_grid)!!
        gridView.addItemDecoration(SingleProductGridMarginDecoration(context))
        gridView.adapter = adapter
        layoutManager = DynamicColumnsGridLayoutManager(context)
        // With spanCount 3, an item of view type 0 or 2 gets span 3 and fills a row, while an
        // issue cell gets span 1 and three fit per row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View types 2 and 0 take the whole row, all others a single column
                return if (adapter.getItemViewType(position) == 2 || adapter.getItemViewType(position) == 0) {
                    layoutManager.spanCount
                } else {
                    1
                }
            }
        }
        gridView.layoutManager = layoutManager

        // The adapter and loader already exist here because onCreate runs before onCreateView.
        issuesLoader.refresh()
        updateEditorialPicksGroup()

        return view
    }

    override fun onResume() {
        super.onResume()
        // The loader is resumed before the refresh, and this is paired with pause in onPause.
        issuesLoader.resume()
        issuesLoader.refresh()
        updateEditorialPicksGroup()
    }

    override fun onPause() {
        super.onPause()
        issuesLoader.pause()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Checks the activity rather than the passed context and fails fast, so any host activity
        // must implement SpringboardCallbacks.
        if (activity is SpringboardCallbacks) {
            springboardCallbacks = activity as SpringboardCallbacks
        } else {
            throw IllegalStateException("$this.activity does not implement ${SpringboardCallbacks::class}")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference makes the safe calls in the click handlers do nothing after
        // detach.
        springboardCallbacks = null
    }

    //-- IssuesLoaderListener & grouping

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<DatabaseIssue>) {
        // A callback that arrives after detach is dropped because there is no context.
        val context = this.context ?: return

        // Column width is measured over every loaded issue, not only the ones picked for tabs.
        layoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(context, issues))

        val springboardIssues = mutableListOf<DatabaseIssue>()
        for (springboardTab in springboardTabs) {
            // Takes the first issue, in loader order, whose tag belongs to the tab. With tabs A{x,
            // y} and B{z} and issues [y1, x1, z1], the result is [y1, z1], and a tab with no match
            // is skipped.
            val issueForTab: DatabaseIssue? = issues.firstOrNull { springboardTab.productTags.contains(it.productTag) }
            if (issueForTab != null) {
                springboardIssues.add(issueForTab)
            }
        }

        val groupedIssues = groupedIssues(springboardIssues)

        adapter.setIssuesSections(groupedIssues.issuesWithAccess, groupedIssues.issuesWithNoAccess)
        this.issues = springboardIssues
    }

    override fun resetScroll() {
        scrollRecyclerViewToTop(gridView)
    }

    /**
     * Any access value other than HAS_ACCESS lands in the no-access section. An empty section
     * becomes null, and a missing display config gives empty section names.
     */
    private fun groupedIssues(issues: List<DatabaseIssue>): GroupedIssues {
        val issuesWithAccess = mutableListOf<DatabaseIssue>()
        val issuesWithNoAccess = mutableListOf<DatabaseIssue>()

        for (issue in issues) {
            if (this.issueAccessProvider.accessToIssue(issue) == IssueAccess.HAS_ACCESS) {
                issuesWithAccess.add(issue)
            } else {
                issuesWithNoAccess.add(issue)
            }
        }

        val issuesWithAccessSection: DatabaseIssueGroup? = if (issuesWithAccess.isNotEmpty()) DatabaseIssueGroup(productAccessGroupDisplay?.accessibleGroupName ?: "", issuesWithAccess) else null
        val issuesWithNoAccessSection: DatabaseIssueGroup? = if (issuesWithNoAccess.isNotEmpty()) DatabaseIssueGroup(productAccessGroupDisplay?.inaccessibleGroupName ?: "", issuesWithNoAccess) else null

        return GroupedIssues(issuesWithAccessSection, issuesWithNoAccessSection)
    }

    //-- Actions

    private fun onIssueClick(issue: DatabaseIssue) {
        // Shown issues were picked by tab tags, so a tab matches. first would throw
        // NoSuchElementException if none did, and with shared tags the earliest tab wins.
        val productTag: String = issue.productTag
        springboardTabs.first { it.productTags.contains(productTag) }.let {
            springboardCallbacks?.onSpringboardIssueSelected(it.identifier)
        }
    }

    private fun onEditorialClick(pick: EditorialPick) {
        springboardCallbacks?.onSpringboardEditorialPickSelected(pick)
    }

    //-- Loading

    private fun updateEditorialPicksGroup() {
        // The local copy allows a smart cast of the mutable property.
        val provider = editorialPicksProvider
        if (provider != null) {
            // A null or empty result removes the footer, while a non-empty one updates the view
            // and sets it again as the footer.
            provider.load {
                if (it != null && it.items.isNotEmpty()) {
                    editorialPicksGroupView?.setEditorialPickGroup(it)
                    adapter.setFooter(editorialPicksGroupView)
                } else {
                    adapter.setFooter(null)
                }
            }
        }
    }


    /**
     * contentEquals needs the same identifiers in the same order and count, and a null
     * springboardTabs in the configuration yields false.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // Checks if identifiers are equal to determine if this controller represents the passed in tab configuration
        val configurationTabIdentifiers = springboardTabs.map { it.identifier }.toTypedArray()
        return (tabConfiguration.springboardTabs?.contentEquals(configurationTabIdentifiers)) ?: false
    }

}
