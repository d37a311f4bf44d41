/*
 * Supplies the pages of a swipeable photo gallery. Each page inflates a layout with a zoomable
 * PhotoView and a caption, wires single and double taps, and starts loading its NewsPhoto. A photo
 * with a local name is loaded from a file path only once a LocalFileObserver reports the file.
 * Other photos are fetched from a URL scaled to the screen. Observers are kept per page in loaders
 * and stopped when the pager destroys that page, so the map grows only while pages stay alive.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.view.PagerAdapter
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.ui.getScaledCoverUrl
import fi.selbenix.maggio.library.ui.ScaledImageMode
import fi.selbenix.maggio.library.util.LocalFileObserver
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.UiThreadExecutor

import java.util.concurrent.Executors

import uk.co.senab.photoview.PhotoView

// One background thread shared by every adapter instance for watching local files.
private val sharedObserverExecutor = Executors.newSingleThreadScheduledExecutor()

class PhotoGalleryPageAdapter(private val context: Context, private val photoGallery: ArrayList<NewsPhoto>,
                              private val tapListener: () -> Unit, private val captionAlpha: () -> Float,
                              private val photoPathProvider: (String) -> String) : PagerAdapter() {

    private val layoutInflater = LayoutInflater.from(context)
    private val picasso = PicassoHolder.photoGalleryPicasso()
    // Keyed by each page's PhotoView, not the page root, and holds entries only for photos that
    // have a local name.
    private val loaders = hashMapOf<View, LocalFileObserver>()
    private val executor = sharedObserverExecutor
    private val mainThreadCallbackExecutor = UiThreadExecutor.INSTANCE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater.inflate(R.layout.m_photo_gallery_item, container, false)
        container.addView(view)
        // The !! calls throw if the layout lacks these ids.
        val imageView = view.findViewById<PhotoView>(R.id.m_gallery_photo)!!
        val captionContainer = view.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)!!
        val captionView = view.findViewById<TextView>(R.id.m_gallery_photo_caption)!!
        // Alpha is read when the page is built, so a page created later picks up the value current
        // at that moment.
        captionContainer.alpha = captionAlpha()

        val photo = photoGallery[position]

        imageView.minimumScale = 1.0f
        imageView.maximumScale = 5.0f
        imageView.mediumScale = 3.0f

        imageView.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                tapListener()
                return true
            }

            // Double tap toggles between the minimum and the medium zoom level
            override fun onDoubleTap(event: MotionEvent): Boolean {
                // Any zoom above 1.0, even a pinch to 2.0, goes back to 1.0 on double tap; only at
                // 1.0 does it jump to 3.0.
                if (imageView.scale > imageView.minimumScale) {
                    imageView.setScale(imageView.minimumScale, event.x, event.y, true)
                } else {
                    imageView.setScale(imageView.mediumScale, event.x, event.y, true)
                }
                return true
            }

            override fun onDoubleTapEvent(event: MotionEvent): Boolean = false
        })

        loadImage(imageView, photo)
        captionView.text = photo.caption

        return view
    }

    // instantiateItem returns the page view itself as its key, so comparing the two identifies the
    // page.
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
    override fun getCount(): Int = photoGallery.size

    /**
     * The cast holds because each key is the inflated page view. The page's observer, if any, stops.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        // Pages loaded from a URL have no entry, so remove yields null and nothing is stopped.
        loaders.remove(obj.findViewById(R.id.m_gallery_photo))?.stop()
    }

    private fun loadImage(view: ImageView, photo: NewsPhoto) {
        val localName = photo.localName
        // Without a local name the photo falls back to its remote URL.
        if (localName != null) {
            val photoPath = photoPathProvider(localName)

            // Runs once the local file is available
            val loadFromFile = {
                picasso
                    .load("file://$photoPath")
                    .config(Bitmap.Config.RGB_565)
                    .into(view, null)
            }

            // The observer watches on the background executor and calls loadFromFile on the UI
            // thread once the file is there. Each observer stays in loaders until its page is destroyed.
            loaders[view] = LocalFileObserver(photoPath, executor, mainThreadCallbackExecutor, loadFromFile)
        } else {
            val url = photo.url
            val displayResolution = Helpers.getDisplayResolution(context)
            // The requested URL is derived from the display resolution in FIT mode, rather than
            // using the photo URL as is.
            val scaledCoverUrl = getScaledCoverUrl(url, displayResolution, ScaledImageMode.FIT)
            picasso.load(scaledCoverUrl)
                .config(Bitmap.Config.RGB_565)
                .into(view, null)
        }
    }
}
