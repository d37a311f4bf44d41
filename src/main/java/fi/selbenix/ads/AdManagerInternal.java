package fi.selbenix.ads;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal interface for AdManager
 */
abstract class AdManagerInternal {
	/**
	 * These are abstract methods with no modifier, so unlike interface methods they stay
	 * package-private and hidden outside fi.selbenix.ads.
	 */
	abstract Executor getExecutor();
	abstract RichieMraidEventProcessor getEventProcessor();
	abstract List<String> getAdIdentifiers(File directory);
	abstract boolean copyMraid(String url, File directory);
	abstract void addErrorAnalyticsEvent(JSONArray name, JSONObject parameters);
	abstract void registerAdView(AdView adView, String adIdentifier);
	abstract void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight);
	abstract boolean isDownloadingSlotAds();
}
