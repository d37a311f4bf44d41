/*
 * A drawer-based tab navigator that mirrors a ViewPager's current page in a toolbar title and lets
 * the user jump to pages from a RecyclerView list. Views are looked up in onFinishInflate, so
 * setTheme and setTabTitleProvider rely on inflation having finished first. Page changes flow from
 * the pager's listener into showTitle, which shows the app logo for page 0 and the provider's
 * title for any other page. The initial title comes from the pager as set when the provider
 * arrives, or page 0 if none is set.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class MenuTabNavigator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
:   DrawerLayout(context, attrs, defStyle), TabNavigator {
    /**
     * Invoked when either the title text or the logo image is tapped; while null, those taps do
     * nothing.
     */
    var tapToScrollToTopListener: TapToScrollToTopListener? = null

    private lateinit var toolbar: Toolbar
    private lateinit var menuButton: ImageButton
    private lateinit var tabsListView: RecyclerView
    private lateinit var tabTitleView: TextView
    private lateinit var tabTitleImageView: ImageView
    private lateinit var tabListManager: TabListManager
    private var appLogo: Drawable? = null
    private var colorizeAppLogo = false
    /**
     * Only stores the values: the logo appears on the next showTitle for page 0, and the colour
     * flag takes effect on the next setTheme call.
     */
    fun setAppLogo(appLogo: Drawable, colorizeAppLogo: Boolean) {
        this.colorizeAppLogo = colorizeAppLogo
        this.appLogo = appLogo
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Find needed view references
        toolbar  = findViewById(R.id.m_tabs_menu_toolbar)!!
        // The !! makes inflation fail with an exception if the layout lacks any of these ids.
        menuButton  = findViewById(R.id.m_tabs_toc_button)!!
        tabsListView  = findViewById(R.id.m_tabs_toc_list_view)!!
        tabTitleView  = findViewById(R.id.m_tab_title_view)!!
        tabTitleImageView  = findViewById(R.id.m_tab_title_image_view)!!

        // Both title views share one action, so whichever of them is visible responds the same
        // way.
        tabTitleView.setOnClickListener { tapToScrollToTopListener?.onTapToScrollToTop()  }
        tabTitleImageView.setOnClickListener { tapToScrollToTopListener?.onTapToScrollToTop() }


        // Initiate RecyclerView
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        tabsListView.layoutManager = layoutManager
    }

    private var viewPager: ViewPager? = null
    private var tabTitleProvider: TabTitleProvider? = null

    override fun setViewPager(viewPager: ViewPager) {
        // don't re-add the listener if we already have one,
        // because that will cause multiple .showTitle() calls for same page
        if (viewPager != this.viewPager) {
            viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) { }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

                // Each selected page index goes straight to showTitle, keeping the toolbar title
                // in step with swipes.
                override fun onPageSelected(selectedIndex: Int) {
                    showTitle(selectedIndex)
                }
            })
            // Remembering the pager makes a repeated call with the same pager a no-op, so its
            // pages don't get duplicate listeners.
            this.viewPager = viewPager
        }
    }

    /**
     * Left empty; page changes are observed only through the listener added in setViewPager.
     */
    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) { /* not used */ }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider

        // Connect the list
        val layoutInflater = LayoutInflater.from(context)
        // A new manager is built on every call. The click lambda reads viewPager when a row is
        // tapped, so it uses whatever pager is set at that moment and does nothing without one.
        // The true argument animates the scroll.
        tabListManager = TabListManager(tabsListView,
                this,
                tabTitleProvider,
                layoutInflater) { index -> viewPager?.setCurrentItem(index, true) }
        // Hands the current page index to TabListManager, or 0 when no pager is set.
        menuButton.setOnClickListener { tabListManager.openDrawer(viewPager?.currentItem ?: 0)  }

        // OK, show title
        showTitle(viewPager?.currentItem ?: 0)
    }


    override fun setTheme(theme: TabNavigatorTheme) {
        toolbar.setBackgroundColor(theme.backgroundColor)
        menuButton.setColorFilter(theme.selectedIndicatorColor)

        tabTitleView.setTextColor(theme.selectedItemTitleStyle.color)
        tabTitleView.setTypeface(theme.selectedItemTitleStyle.typeface)
        tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.selectedItemTitleStyle.textSizeSP)

        // colorizeAppLogo is read here, so changing it through setAppLogo afterwards has no effect
        // until setTheme runs again.
        if (colorizeAppLogo) {
            tabTitleImageView.setColorFilter(theme.selectedItemTitleStyle.color)
        } else {
            tabTitleImageView.clearColorFilter()
        }
    }


    private fun showTitle(selectedIndex: Int) {

        // Page 0 shows the logo instead of text, even before a title provider is set; with a null
        // appLogo the image view is left empty.
        if (selectedIndex == 0) {
            tabTitleImageView.visibility = View.VISIBLE
            tabTitleView.visibility = View.GONE

            tabTitleImageView.setImageDrawable(appLogo)
        } else {
            // Without a provider, pages other than 0 leave both views as they were.
            val provider = tabTitleProvider ?: return

            tabTitleImageView.visibility = View.GONE
            tabTitleView.visibility = View.VISIBLE

            // For example, selecting page 3 shows provider.getTitle(3).
            tabTitleView.text = provider.getTitle(selectedIndex)
        }
    }
}
