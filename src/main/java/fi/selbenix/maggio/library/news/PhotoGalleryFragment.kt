/*
 * Shows an article's photos as a swipeable full-screen gallery and reports analytics events about
 * it. newInstance packs the photos, start index, article id and a JSON string of analytics
 * attributes into the fragment arguments. onCreate unpacks them and, on first creation only, sends
 * the open and first-photo-view events. onCreateView builds a ViewPager; each page change updates
 * the "n/total" counter, resets zoom and sends a swipe view event. A back stack listener sends the
 * close event and restores default orientation once the fragment leaves its manager, and onAttach
 * requires the host activity to supply photo paths.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticle
import fi.selbenix.maggio.library.news.asset.PhotoPathProvider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

import uk.co.senab.photoview.PhotoView

@SuppressLint("SetTextI18n")
public class PhotoGalleryFragment : Fragment() {
    public companion object {
        const val GALLERY_KEY: String = "GALLERY_KEY"
        const val START_INDEX_KEY: String = "START_INDEX_KEY"
        const val CONTAINER_ARTICLE_UUID: String = "CONTAINER_ARTICLE_UUID"
        const val CONTAINER_ARTICLE_ATTRIBUTES: String = "CONTAINER_ARTICLE_ATTRIBUTES"
        const val NAVIGATION_SOURCE: String = "NAVIGATION_SOURCE"

        /**
         * Stores a copy of the list and clamps only the low end of the start index, so -3 is
         * stored as 0. The analytics attributes get an extra "Section" entry and are stored as a
         * Gson JSON string, which articleAttributes later parses with Jackson.
         */
        public fun newInstance(
            gallery: ArrayList<NewsPhoto>,
            startIndex: Int,
            containerArticle: NewsArticle,
            section: String,
            navigationSource: String,
        ): PhotoGalleryFragment {
            val fragment = PhotoGalleryFragment()
            val args = Bundle()
            args.putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
            args.putInt(START_INDEX_KEY, maxOf(0, startIndex))
            args.putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())
            val attributes = analyticsParametersFromArticle(containerArticle).toMutableMap()
            attributes["Section"] = section
            args.putSerializable(CONTAINER_ARTICLE_ATTRIBUTES, Gson().toJson(attributes))
            args.putString(NAVIGATION_SOURCE, navigationSource)
            fragment.arguments = args
            return fragment
        }
    }

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private lateinit var photoPathProvider: PhotoPathProvider

    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar
    private lateinit var titleTextView: TextView

    private var gallery: ArrayList<NewsPhoto>? = null
    private var startIndex: Int = 0
    private lateinit var containerArticleId: String
    private lateinit var navigationSource: String

    private var orientationControl: OrientationControlActivity? = null

    /**
     * Only this field records whether the toolbar and captions are shown. The views themselves
     * stay laid out and only change alpha, and the adapter reads this field to give new pages a
     * matching caption alpha.
     */
    private var decorationVisibility = View.VISIBLE

    /**
     * Last page index that was reported. It lets onPageSelected tell swipe direction and skip a
     * repeat of the same page.
     */
    private var previousIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gallery = arguments?.getParcelableArrayList(GALLERY_KEY)
        startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0
        containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
        navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""
        previousIndex = startIndex

        // Events are sent only on a fresh start, so recreating the fragment from saved state does
        // not report the open and first view again.
        if (savedInstanceState == null) {
            sendGalleryOpenEvent("tap")
            sendGalleryPhotoViewEvent(initialPhoto(), "tap")
        }

        setupSendingGalleryCloseEvent()
    }

    private fun sendGalleryOpenEvent(gestureValue: String) {
        val articleAttributes = articleAttributes() ?: return
        val photo = initialPhoto() ?: return
        onGalleryOpen(navigationSource, gestureValue, articleAttributes, photo)
    }

    /**
     * Reads from startIndex rather than the pager because onCreate runs before onCreateView
     * initializes viewPager.
     */
    private fun initialPhoto(): NewsPhoto? {
        return gallery?.get(startIndex)
    }

    private fun setupSendingGalleryCloseEvent() {
        onFragmentDismissed {
            sendGalleryCloseEvent()
            orientationControl?.setDefaultOrientationSupport()
        }
    }

    /**
     * The listener sees every back stack change. It acts only once this fragment is missing from
     * the manager's fragments, then unregisters itself so onDismiss runs a single time.
     */
    private fun onFragmentDismissed(onDismiss: () -> Unit) {
        val activity = activity ?: return
        val fragmentManager = activity.supportFragmentManager ?: return
        fragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if (this@PhotoGalleryFragment !in fragmentManager.fragments) {
                    onDismiss()
                    fragmentManager.removeOnBackStackChangedListener(this)
                }
            }
        })
    }

    /**
     * Unlike the open event, the close event reports the photo currently shown in the pager.
     */
    private fun sendGalleryCloseEvent() {
        val articleAttributes = articleAttributes() ?: return
        val photo = currentPhoto() ?: return
        onGalleryClose(navigationSource, "tap", articleAttributes, photo)
    }

    private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, gestureValue: String) {
        photo ?: return
        val articleAttributes = articleAttributes() ?: return
        onGalleryPhotoView(navigationSource, gestureValue, articleAttributes, photo)
    }

    private fun sendGalleryPhotoViewEvent(gestureValue: String) {
        sendGalleryPhotoViewEvent(currentPhoto(), gestureValue)
    }

    /**
     * Parses the stored JSON again on each call. A missing or non-string argument gives null, and
     * every send method then skips its event.
     */
    private fun articleAttributes(): Map<String, Any>? {
        val json = arguments?.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES) as? String ?: return null
        return ObjectMapper().readValue(json, HashMap::class.java) as? Map<String, Any>
    }

    private fun currentPhoto(): NewsPhoto? {
        val currentItem = viewPager.currentItem
        // A null or empty gallery counts as size 0, so any index fails this check and null is
        // returned.
        if (currentItem < 0 || currentItem >= gallery?.size ?: 0) {
            return null
        }
        return gallery?.get(currentItem)
    }

    /**
     * Returns no view when the context or the gallery is missing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = context ?: return null
        val gallery = gallery ?: return null

        val view = inflater.inflate(R.layout.m_photo_gallery, container, false)

        val closeButton = view.findViewById<View>(R.id.m_photo_gallery_close_button) as Button
        closeButton.text = localeContext.getString(R.string.ui_close_button)
        closeButton.setOnClickListener { close() }

        titleTextView = view.findViewById<TextView>(R.id.m_photo_gallery_count_indicator)!!
        // The counter is 1-based, so start index 2 in a five-photo gallery shows "3/5".
        titleTextView.text = "${startIndex + 1}/${gallery.size}"
        toolbar = view.findViewById<Toolbar>(R.id.m_photo_gallery_toolbar)!!
        viewPager = view.findViewById<ViewPager>(R.id.m_photo_gallery_view_pager)!!
        viewPager.offscreenPageLimit = 1
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // The UI updates even for a repeated position. Moving from page 2 to page 3 gives
            // previousIndex < position, so it is reported as LEFT_SWIPE.
            override fun onPageSelected(position: Int) {
                updateUI(position)
                if (position == previousIndex) return
                val gesture = if (previousIndex < position) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
                previousIndex = position
                sendGalleryPhotoViewEvent(gesture.value)
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        // A tap on a page toggles full image mode, new pages take alpha 1 or 0 from the current
        // decoration state, and local photo names resolve to paths within the container article.
        viewPager.adapter = PhotoGalleryPageAdapter(
            context,
            gallery,
            { switchFullImageMode() },
            { if (decorationVisibility == View.VISIBLE) 1f else 0f },
            { photoPathProvider.localPathFromLocalName(it, containerArticleId) },
        )
        // If this selects startIndex and fires onPageSelected, position equals previousIndex, so
        // no duplicate view event is sent.
        viewPager.setCurrentItem(startIndex, false)

        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Handler(Looper.getMainLooper()).postDelayed({ resetZoom() }, 50L) // reset zoom shortly after the configuration change
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val activity = activity
        // Failing here keeps the adapter's path lambda from ever reaching an uninitialized
        // photoPathProvider.
        if (activity !is PhotoPathProvider) {
            throw IllegalStateException("${activity} does not implement ${PhotoPathProvider::class.java}")
        }
        photoPathProvider = activity
        // Full orientation support is enabled while the gallery is shown, and dismissing the
        // gallery returns it to the default.
        if (activity is OrientationControlActivity) {
            orientationControl = activity
            activity.enableFullOrientationSupport()
        }
    }

    /**
     * Popping the back stack also triggers the dismiss listener, which sends the close event and
     * sets default orientation a second time.
     */
    private fun close() {
        activity?.supportFragmentManager?.popBackStack()
        orientationControl?.setDefaultOrientationSupport()
    }

    private fun updateUI(position: Int) {
        val gallery = gallery ?: return
        val count = gallery.size
        titleTextView.text = "${position + 1}/$count"
        resetZoom()
    }

    /**
     * Only pages the pager currently holds are found, because getChildAt returns null beyond its
     * children. Any photo zoomed above scale 1 is reset to the identity matrix.
     */
    private fun resetZoom() {
        val gallery = gallery ?: return
        val count = gallery.size
        for (i in 0 until count) {
            val child = viewPager.getChildAt(i) ?: continue
            val view: PhotoView = child.findViewById<PhotoView>(R.id.m_gallery_photo)!!
            if (view.scale > 1f) {
                view.setDisplayMatrix(Matrix())
            }
        }
    }

    /**
     * The target alpha is taken from the state before it flips, so VISIBLE fades to 0 and the
     * state becomes GONE. Captions fade over 250 ms on attached pages only, and later pages get
     * their alpha through the adapter.
     */
    private fun switchFullImageMode() {
        val count = gallery?.size ?: 0
        val alpha = if (decorationVisibility == View.VISIBLE) 0f else 1f
        decorationVisibility = if (decorationVisibility == View.VISIBLE) View.GONE else View.VISIBLE
        toolbar.clearAnimation()
        toolbar.animate()
            .setDuration(250L)
            .alpha(alpha)
        for (i in 0 until count) {
            val child = viewPager.getChildAt(i) ?: continue
            val captionContainer = child.findViewById<View>(R.id.m_gallery_photo_caption_container) as FrameLayout
            captionContainer.clearAnimation()
            captionContainer.animate()
                .setDuration(250L)
                .alpha(alpha)
        }
    }
}
