/*
 * Shows the signed-in user's bookmarks in a grid under a full-width title row, with an empty-state
 * message and a multi-select delete mode. onCreate fetches the shared bookmarks provider and the
 * user profile, which onCreateView and every later reload depend on, so views are built only after
 * both are set. Loads go through the provider's callback, which stores the list in bookmarks,
 * hands it to the adapter and toggles the empty text. Delete mode is driven by the toolbar
 * listener: clicks toggle positions in selectedPositions, and deleting sends one removal request
 * per position, reloading after each success.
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
import android.widget.TextView
import android.widget.Toast

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.Log

class BookmarksFragment : Fragment(), BookmarksAdapter.SelectionDelegate, DeleteItemsToolbar.Listener, ScrollableFragment {

    companion object {
        @JvmStatic
        fun newInstance(): BookmarksFragment {
            return BookmarksFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * UI strings in this fragment are looked up through this shared locale context.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private lateinit var issueCallback: IssueCallbacks

    private var bookmarksProvider: BookmarksProvider? = null
    private var bookmarks: List<Bookmark>? = null

    private lateinit var gridView: RecyclerView
    private lateinit var bookmarksAdapter: BookmarksAdapter
    private lateinit var emptyText: TextView
    private lateinit var layoutManager: DynamicColumnsGridLayoutManager
    private lateinit var deleteItemsToolbar: DeleteItemsToolbar

    /**
     * Adapter positions marked for deletion; they are used only while inDeleteMode is true and are
     * cleared on entering and leaving that mode.
     */
    private val selectedPositions = HashSet<Int>()

    private var inDeleteMode = false

    private lateinit var userProfile: UserProfile

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // issueCallback is set only when the host implements IssueCallbacks; it is used to open a
        // bookmarked page.
        if (context is IssueCallbacks) {
            issueCallback = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BookmarksProviderHolder.bookmarksProvider().let { provider: BookmarksProvider? ->
            if (provider != null) {
                bookmarksProvider = provider
            } else {
                // Without a provider the fragment still runs, but every provider call below is
                // skipped through the safe call, so nothing is loaded or removed.
                Log.error("BookmarksFragment instantiated without a configured bookmarks provider instance")
            }
        }

        // A missing profile aborts creation, since loadBookmarks reads it on every reload.
        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.m_fragment_bookmarks, container, false) ?: return null

        val headerView = inflater.inflate(R.layout.m_recycler_grid_group_separator, container, false)
        val headerText: TextView = headerView.findViewById(R.id.m_group_separator_text)!!
        headerText.text = localeContext.getString(R.string.ui_tab_title_bookmarks)

        val context = this.context!!
        bookmarksAdapter = BookmarksAdapter(context, headerView, this::onBookmarkClicked, this)

        gridView = root.findViewById(R.id.m_grid)!!
        gridView.addItemDecoration(SingleProductGridMarginDecoration(context))
        gridView.adapter = bookmarksAdapter

        emptyText = root.findViewById(android.R.id.empty)!!
        emptyText.text = localeContext.getString(R.string.ui_bookmarks_empty_msg)

        layoutManager = DynamicColumnsGridLayoutManager(context)
        val maxColumnWidth = Helpers.convertDpToPixels(context, 200.0F).toInt()
        layoutManager.setMaxColumnWidth(maxColumnWidth)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Position 0 is the header view given to the adapter, so it spans every column;
                // with 3 columns the header takes 3 spans and each bookmark 1.
                return if (position == 0) layoutManager.spanCount else 1
            }
        }
        gridView.layoutManager = layoutManager

        // The provider's cached list is shown at once; loadBookmarks' callback replaces it
        // whenever that load completes.
        loadBookmarks()
        bookmarks = bookmarksProvider?.lastBookmarks
        bookmarksAdapter.setBookmarks(bookmarks)
        updateNoBookmarksMessage(bookmarks)

        deleteItemsToolbar = DeleteItemsToolbar(
            root.findViewById(R.id.m_delete_items_toolbar),
            root.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
            root.findViewById(R.id.m_toolbar_delete_items_edit_active),
            localeContext.getString(R.string.ui_delete_bookmarks),
            this)
        deleteItemsToolbar.setSelectAllEnabled(false)

        return root
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Reloads only when the tab becomes visible after onResume, so the views built in
        // onCreateView already exist.
        if (isVisibleToUser && isResumed) {
            loadBookmarks()
        }
    }

    override fun resetScroll() {
        scrollRecyclerViewToTop(gridView)
    }

    private fun loadBookmarks() {
        // Signed-out users get no provider request; the list is cleared and the empty message
        // shown directly.
        if (userProfile.isAuthenticated()) {
            bookmarksProvider?.load { bookmarks ->
                this@BookmarksFragment.bookmarks = bookmarks
                bookmarksAdapter.setBookmarks(bookmarks)
                updateNoBookmarksMessage(bookmarks)
            }
        } else {
            bookmarks = null
            bookmarksAdapter.setBookmarks(bookmarks)
            emptyText.visibility = View.VISIBLE
        }
    }

    private fun updateNoBookmarksMessage(bookmarks: List<Bookmark>?) {
        if (bookmarks == null || bookmarks.isEmpty()) {
            emptyText.visibility = View.VISIBLE
        } else {
            emptyText.visibility = View.GONE
        }
    }

    private fun onBookmarkClicked(bookmark: Bookmark, position: Int) {
        if (inDeleteMode) {
            // Toggles by position: a first click on position 4 adds it, and a second click removes
            // it.
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position)
            } else {
                selectedPositions.add(position)
            }
            updateViews()
        } else {
            issueCallback.onBookmarkSelected(bookmark.issueUuid, bookmark.pageNumber)
        }
    }

    private fun updateViews() {
        // The toolbar is told whether anything is selected, and a full rebind lets the adapter
        // re-ask isSelected for every item.
        deleteItemsToolbar.update(!selectedPositions.isEmpty())
        bookmarksAdapter.notifyDataSetChanged()
    }

    private fun deleteSelectedItems() {
        // bookmarksList is captured once, so every selected position indexes this same list even
        // if a reload replaces bookmarks while requests are pending.
        val bookmarksList = bookmarks ?: return

        for (position in selectedPositions) {
            val bookmark = bookmarksList[position]
            bookmarksProvider?.removeBookmark(bookmark.pageNumber, bookmark.issueUuid, object : BookmarksGateway.BookmarksGatewayCallback {

                override fun onRequestFinished(success: Boolean) {
                    if (success) {
                        // Each successful removal triggers its own reload, so deleting three items
                        // issues three reloads.
                        loadBookmarks()
                        updateViews()
                    } else {
                        // The fragment may be detached by the time the request finishes; in that
                        // case the error toast is skipped.
                        val ctx = context ?: return
                        Toast.makeText(ctx, ctx.resources.getString(fi.selbenix.maggio.R.string.ui_error_removing_bookmark), Toast.LENGTH_LONG).show()
                    }
                }
            })
        }
        // The adapter is reset to the provider's cached list right after the requests are sent,
        // before any of them reports back.
        bookmarksAdapter.setBookmarks(bookmarksProvider?.lastBookmarks)
    }

    override fun onItemDeletionModeActivated() {
        inDeleteMode = true
        // Selection starts empty each time delete mode is entered.
        selectedPositions.clear()
    }

    override fun onDeleteButton() {
        deleteSelectedItems()
    }

    override fun onSelectButton() {
        // Select all is disabled for bookmarks.
    }

    override fun onDone() {
        inDeleteMode = false
        // Clearing and redrawing removes the selection marks and updates the toolbar state.
        selectedPositions.clear()
        updateViews()
    }

    override fun viewContainsItems(): Boolean {
        return bookmarksAdapter.itemCount > 0
    }

    override fun isSelected(position: Int): Boolean {
        return selectedPositions.contains(position)
    }
}
