/*
 * Creates and caches one BannerAdView per banner ad through the given factory, and loads or resets
 * them as a group when adsAreVisible flips. Views are built lazily by preloadAds or
 * bannerViewForBanner; loading happens only while ads are visible.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import kotlin.properties.Delegates

class FrontSectionBannerAdViewProvider(private val context: Context,
                                       private val adViewProvider: (adProvider: String, adData: String) -> AdViewContainer?) {
    private val bannerAdViews: MutableMap<NewsBannerAd, BannerAdView> = mutableMapOf()
    var adsAreVisible: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue == newValue) return@observable
        // Turning on loads the banners that have a parent; turning off disposes every banner and
        // then preloads them all again.
        if (newValue) {
            loadAdsIntoVisibleBanners()
        } else {
            invalidate()
            preloadCurrentBanners()
        }
    }

    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        for (bannerAd: NewsBannerAd in bannerAds) {
            if (bannerAdViews[bannerAd] == null) {
                // A null adData becomes an empty string; when the factory returns null nothing is
                // cached, so a later call tries again.
                val adViewContainer = adViewProvider(bannerAd.adProvider, bannerAd.adData ?: "") ?: continue
                val bannerAdView = BannerAdView(context, adViewContainer)
                bannerAdViews[bannerAd] = bannerAdView
            }
        }
    }

    fun invalidate() {
        for (bannerAdView: BannerAdView in bannerAdViews.values) {
            bannerAdView.dispose()
        }
    }

    fun bannerViewForBanner(bannerAd: NewsBannerAd): BannerAdView? {
        var bannerAdView = bannerAdViews[bannerAd]
        if (bannerAdView == null) {
            val adViewContainer = adViewProvider(bannerAd.adProvider, bannerAd.adData ?: "") ?: return null
            bannerAdView = BannerAdView(context, adViewContainer)
            bannerAdViews[bannerAd] = bannerAdView
        }
        // While hidden the view is returned unloaded; the observer loads it once adsAreVisible
        // becomes true.
        if (adsAreVisible) {
            bannerAdView.load()
        }
        return bannerAdView
    }

    internal fun loadAdsIntoVisibleBanners() {
        bannerAdViews.values
                .filter { it.isInAVisiblePosition() }
                .forEach { it.load() }
    }

    internal fun preloadCurrentBanners() {
        for (bannerAdView in bannerAdViews.values) {
            bannerAdView.preload()
        }
    }
}
