/*
 * Binds one ImageView to the front image of whichever article it currently shows.
 * loadArticleFrontImage records the requested path and asks the store for it. The store later
 * calls imageAvailableAtPath on this registered listener, which resolves the stored file and loads
 * it with Picasso on the UI thread. requestedImagePath and invalidated let callbacks that arrive
 * after the view has moved to another article, or has been invalidated, be ignored. The loader
 * registers itself with the store when constructed.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.widget.ImageView
import com.squareup.picasso.Picasso
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.richiekit.UiThreadExecutor

public class NewsFeedFrontImageLoader(
    private val imagesStore: NewsFeedFrontImagesStore,
    private val pathProvider: (String) -> String?,
    private val imageView: ImageView,
    private val assetPack: AssetPack?
) : NewsFeedFrontImagesStore.NewsFeedFrontImagesStoreListener {
    private var requestedImagePath: String? = null
    private var invalidated = false
    private val picasso: Picasso
    private val mainThreadExecutor: UiThreadExecutor

    init {
        picasso = PicassoHolder.picasso()
        mainThreadExecutor = UiThreadExecutor.INSTANCE

        imagesStore.addListener(this)
    }

    public fun loadArticleFrontImage(article: NewsArticle) {
        val articleUuid: String? = article.uuid().toString()
        val imagePath: String? = pathProvider(articleUuid!!)
        // The view is cleared only when the path changes, so reloading the same article keeps the
        // image already shown.
        if (requestedImagePath != imagePath) {
            picasso.cancelRequest(imageView)
            imageView.setImageDrawable(null)
        }
        requestedImagePath = imagePath
        invalidated = false
        // A null path is still recorded, and the method returns before asking the store, so the
        // view stays blank.
        imagesStore.loadImage(imagePath ?: return)
    }

    public fun loadPlaceholder() {
        val assetPack: AssetPack? = this.assetPack
        if (assetPack != null) {
            val path: String? = assetPack!!.getFilePath("list_image_placeholder_small_two_column.png")

            if (path != null) {
                loadImageFromPath(path)
            }
        }
    }

    public fun invalidate() {
        // Callbacks stay blocked until the next loadArticleFrontImage resets the flag.
        invalidated = true
        picasso.cancelRequest(imageView)
    }

    override fun imageAvailableAtPath(path: String) {
        if (invalidated) {
            return
        }
        if (requestedImagePath != path) {
            return
        }
        // The thread that runs this callback is not set here, so the load moves to the UI thread
        // and checks the state again there, because it may have changed in between.
        imagesStore.storedImagePath(path, {storedImagePath: String? ->
            if (storedImagePath == null) {
                return@storedImagePath
            }

            mainThreadExecutor.execute(Runnable {
                if (!invalidated && requestedImagePath == path) {
                    picasso.cancelRequest(imageView)
                    loadImageFromPath(storedImagePath)
                }
            })
        })
    }

    private fun loadImageFromPath(path: String) {
        // RGB_565 uses half the memory of ARGB_8888, and fit with centerCrop fills the view's
        // bounds.
        picasso.load("file://$path").config(Bitmap.Config.RGB_565).fit()
            .centerCrop().into(imageView, null)
    }
}
