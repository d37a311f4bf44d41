/*
 * Sizes and loads issue cover images with Picasso, and reads the screen size. Cover sizes are
 * scaled to a fixed width in dp, and scaled URLs come from getScaledCoverUrl. loadCoverImages
 * shows one size and pre-fetches two others into Picasso's cache so they are ready later. The
 * loadImageWithPlaceholders variants show a loading indicator and fall back to an error drawable;
 * the sized variant centres the indicator within the target area.
 */
@file:JvmName("ImageLoading")

package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.WindowManager
import android.widget.ImageView
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.reader.util.DisplayResolution
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.IntSize

private const val MAX_THUMBNAIL_WIDTH = 200

/**
 * Keeps the aspect ratio while fixing the width at 200 dp: if that converts to 400 px, an 800x1200
 * cover gives a ratio of 0.5 and a result of 400x600.
 */
fun maximumSizeForCoverThumbnail(context: Context, size: IntSize): IntSize {
    val thumbnailWidth = Helpers.convertDpToPixels(context, MAX_THUMBNAIL_WIDTH.toFloat()).toInt()
    val sizeRatio = thumbnailWidth.toFloat() / size.width

    return IntSize(
            (size.width * sizeRatio).toInt(),
            (size.height * sizeRatio).toInt())
}

fun displaySize(context: Context): IntSize {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay

    val point = Point()
    // getRealSize, available from API 17, includes system decoration such as the navigation bar;
    // older versions use getSize, which leaves it out.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        display.getRealSize(point)
    } else {
        display.getSize(point)
    }

    return IntSize(point.x, point.y)
}

fun displayResolution(context: Context): DisplayResolution {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay

    return DisplayResolution(display, context)
}

fun loadCoverImages(mainCoverSize: IntSize, alternateCoverSize: IntSize, thumbnailSize: IntSize, url: String, imageView: ImageView) {
    // Load with placeholders using the main cover size
    var scaledUrl = getScaledCoverUrl(url, mainCoverSize, ScaledImageMode.STRETCH)
    // Only this request targets the view; the two fetches below only fill the cache.
    loadImageWithPlaceholders(scaledUrl, imageView)

    // Pre-fetch the cover at the given alternate size
    scaledUrl = getScaledCoverUrl(url, alternateCoverSize, ScaledImageMode.STRETCH)
    PicassoHolder.picasso()
            .load(scaledUrl)
            .fetch()

    // Pre-fetch the thumbnail size
    scaledUrl = getScaledCoverUrl(url, thumbnailSize, ScaledImageMode.STRETCH)
    PicassoHolder.picasso()
            .load(scaledUrl)
            .fetch()
}

fun loadImageWithPlaceholders(url: String, imageView: ImageView) {
    PicassoHolder.picasso()
            .load(url)
            .placeholder(R.drawable.image_loading_indicator)
            .error(R.drawable.image_loading_error)
            .into(imageView)
}

fun loadImageWithPlaceholders(resources: Resources, url: String, size: IntSize, imageView: ImageView) {
    // The getDrawable overload with a theme argument exists from Lollipop, and the older overload
    // is deprecated there.
    val loadingDrawable =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                resources.getDrawable(R.drawable.image_loading_indicator, null)
            } else {
                @Suppress("DEPRECATION")
                resources.getDrawable(R.drawable.image_loading_indicator)
            }

    // InsetDrawable does not support gravity so we have to do this manually
    val insetLeft = size.width / 2 - loadingDrawable.intrinsicWidth / 2
    val insetTop = size.height / 2 - loadingDrawable.intrinsicHeight / 2
    val insetRight = size.width / 2 - loadingDrawable.intrinsicWidth / 2
    val insetBottom = size.height / 2 - loadingDrawable.intrinsicHeight / 2

    // With a 400x600 target and a 48x48 indicator, the left and right insets are 176 and the top
    // and bottom insets are 276, so the indicator sits centred at its own size.
    val insetLoadingDrawable = InsetDrawable(loadingDrawable, insetLeft, insetTop, insetRight, insetBottom)

    PicassoHolder.picasso()
            .load(url)
            .placeholder(insetLoadingDrawable)
            .error(R.drawable.image_loading_error)
            .into(imageView)
}
