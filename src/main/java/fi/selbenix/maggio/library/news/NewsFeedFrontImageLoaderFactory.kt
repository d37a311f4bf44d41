/*
 * Creates one loader per ImageView, all sharing the same store and path provider. The asset pack
 * is read from AssetPackHolder once, when the factory is built, so later changes to the holder do
 * not reach its loaders.
 */
package fi.selbenix.maggio.library.news

import android.widget.ImageView
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

public class NewsFeedFrontImageLoaderFactory(
    private val imagesStore: NewsFeedFrontImagesStore,
    private val pathProvider: (String) -> String?
) {
    private val assetPack: AssetPack?

    init {
        assetPack = AssetPackHolder.assetPack
    }

    public fun loader(imageView: ImageView): NewsFeedFrontImageLoader {
        return NewsFeedFrontImageLoader(imagesStore, pathProvider, imageView, assetPack)
    }
}
