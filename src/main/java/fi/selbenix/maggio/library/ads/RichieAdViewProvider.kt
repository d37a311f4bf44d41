/*
 * Picks an ad slot and a display size for an ad placement whose data is a JSON list of size
 * alternatives. createAdView parses the data with Gson and asks the AdManager for a flight for
 * each alternative whose minimum width fits. It then builds a RichieAdView from the last fitting
 * alternative that got a flight, scaled by sizeToFitInWidth. The context must be set before views
 * can be created.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.richiekit.IntSize

import kotlin.math.max
import kotlin.math.min

class RichieAdViewProvider(private val adManager: AdManager) : AdViewProvider {

    /**
     * Always the constant AD_PROVIDER_ID, so each instance reports the same provider id.
     */
    override val id: String
        get() = AD_PROVIDER_ID

    /**
     * While this stays null, createAdView returns null before parsing anything.
     */
    override var context: Context? = null

    @Suppress("RedundantNullableReturnType")
    override var iabConsentString: String? = null

    /**
     * Returns null when there is no context, when the ad data cannot be parsed, or when no
     * alternative that fits the width got a flight.
     */
    override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer? {
        val ctx = context ?: return null

        // The flight and sizeAlternative are only ever assigned together, so after the loop both
        // are null or both are set.
        var flight: SlotAdFlight? = null
        var sizeAlternative: RichieAdViewSizeAlternative? = null

        val alternatives: List<RichieAdViewSizeAlternative>? = try {
            // A null result from fromJson leaves alternatives null, and the method then returns
            // null just like it does on a parse error.
            Gson().fromJson(adData, RichieAdViewSizeAlternatives::class.java)?.alternatives
        } catch (e: JsonParseException) {
            null
        }

        (alternatives ?: return null).forEach { option ->
            if (width < option.minWidth) {
                // Alternatives whose minWidth is larger than the available width are skipped
                // without asking for a flight.
                return@forEach
            }

            // A fitting alternative replaces the flight only when a flight is available for it.
            val optionFlight = adManager.nextFlightForSlot(option.slotName)
            // The size alternative advances together with the flight.
            if (optionFlight != null) {
                // A later fitting alternative that gets a flight overrides an earlier one, so list
                // order decides which one wins.
                flight = optionFlight
                sizeAlternative = option
            }
        }

        // Null unless some fitting alternative got a flight; the view is sized for the given
        // width, and the height parameter is not used.
        return flight?.let { flightNonNull ->
            sizeAlternative?.let { sizeAlternativeNonNull ->
                val size = sizeAlternativeNonNull.sizeToFitInWidth(width)

                RichieAdView(ctx, size.width, size.height, flightNonNull)
            }
        }
    }

    data class RichieAdViewSizeAlternatives(
        @SerializedName("alternatives") val alternatives: List<RichieAdViewSizeAlternative>
    )

    data class RichieAdViewSizeAlternative(
        @SerializedName("slot_name") val slotName: String,
        @SerializedName("native_width") val nativeWidth: Int,
        @SerializedName("native_height") val nativeHeight: Int,
        @SerializedName("min_width") val minWidth: Int,
        @SerializedName("scale_down_to_min_width") val scaleDownToMinWidth: Int,
        @SerializedName("scale_up_to_max_width") val scaleUpToMaxWidth: Int
    ) {
        /**
         * With native 300x250, scale-up limit 600 and width 400, the result is 400x333. With
         * scale-down limit 200, a width of 150 gives 200x166. When the width equals the native
         * width, or the needed scaling is disabled, the native size is returned.
         */
        fun sizeToFitInWidth(width: Int): IntSize {
            // A limit of zero or less turns that scaling direction off.
            val allowScaleUp = scaleUpToMaxWidth > 0
            val allowScaleDown = scaleDownToMinWidth > 0

            val needsScaleUp = nativeWidth < width
            val needsScaleDown = nativeWidth > width

            if (needsScaleUp && allowScaleUp) {
                val upScaledWidth = min(width, scaleUpToMaxWidth)
                // The height keeps the native aspect ratio and is truncated toward zero by toInt.
                val upScaledHeight = (upScaledWidth * nativeHeight).toFloat() / nativeWidth

                return IntSize(upScaledWidth, upScaledHeight.toInt())
            } else if (needsScaleDown && allowScaleDown) {
                // Width never shrinks below scaleDownToMinWidth, even when the available width is
                // smaller.
                val downScaledWidth = max(width, scaleDownToMinWidth)
                val downScaledHeight = (downScaledWidth * nativeHeight).toFloat() / nativeWidth

                return IntSize(downScaledWidth, downScaledHeight.toInt())
            }

            return IntSize(nativeWidth, nativeHeight)
        }
    }

    companion object {
        const val AD_PROVIDER_ID = "richie"
    }
}
