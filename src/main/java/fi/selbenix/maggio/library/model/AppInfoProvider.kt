/*
 * Gathers advertising, stored, orientation, time, system, sign-in, external, app and device values
 * and renders them as "Key: value" lines through toString. The constructor reads the display, the
 * stored push token and the package version, label and id once. userToken, signedIn and
 * accessLevelAnalytics are set by callers and read anew on each toString. globalAttributes is
 * parsed from preferences once and cached, so later changes to that preference are not seen. Each
 * inject extension returns its receiver with lines appended, and the chain in toString fixes the
 * line order.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import android.view.Display
import android.view.WindowManager

import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils
import fi.selbenix.maggio.reader.util.AnalyticsUtils
import fi.selbenix.richiekit.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * contextProvider is called in init, by the globalAttributes initializer and on every
 * injectExternalAttributes, so the context is fetched on demand rather than stored.
 */
class AppInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val advertisingIdentifier: String?,
    private val isLimitTrackingEnabled: Boolean
) {

    companion object {
        private const val PREFERENCE_KEY_GLOBAL_ATTRIBUTES = "global_attributes"
        private const val PREFERENCE_KEY_PUSH_INSTANCE_TOKEN = "push_instance_token"
        private const val PREFERENCES_KEY_EXTERNAL_USER_ID = "fi.selbenix.maggio.library.UserProfile.externalUserId"
    }

    /**
     * SimpleDateFormat pads milliseconds to the six S letters, so 123 ms prints as 000123. init
     * switches this format to UTC.
     */
    private val timestampFormatDefault = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US)

    /**
     * Left in the device's default zone, so Timestamp and TimestampTZ show the same instant in
     * different zones.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)

    val display: Display

    var userToken: String = ""

    val firebaseInstanceId: String

    var versionNumber: String = "unknown"

    var appName: String = "unknown"

    var applicationId: String = "unknown"

    var accessLevelAnalytics: AccessLevelAnalytics? = null

    var signedIn: Boolean = false

    /**
     * Yields null when the preference is missing or is not valid JSON. Values keep their JSON
     * types, so nested objects stay JSONObject.
     */
    val globalAttributes by lazy {
        try {
            val globalAttributesString = PreferenceManager.getDefaultSharedPreferences(contextProvider())
                .getString(PREFERENCE_KEY_GLOBAL_ATTRIBUTES, null)

            // A missing string throws here, and the catch turns that into a null result.
            globalAttributesString!!

            val globalAttributes = mutableMapOf<String, Any?>()

            val jsonObject = JSONObject(globalAttributesString)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.get(key)

                globalAttributes[key] = value
            }

            return@lazy globalAttributes
        } catch (e: Exception) {
            // ignore
        }

        return@lazy null
    }

    init {
        val context = contextProvider()

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        display = windowManager.defaultDisplay

        // Falls back to "unknown" both when the key is absent and when null comes back.
        firebaseInstanceId = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEY_PUSH_INSTANCE_TOKEN, "unknown") ?: "unknown"

        // On NameNotFoundException the assignment to applicationId is skipped, so it stays
        // "unknown", while versionNumber may already be set.
        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                versionNumber = packageInfo.versionName ?: versionNumber

                val applicationInfo = packageManager.getApplicationInfo(
                    context.applicationInfo.packageName,
                    0
                )
                if (applicationInfo != null) {
                    appName = packageManager.getApplicationLabel(applicationInfo).toString()
                }
            }

            this.applicationId = context.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }

        // Runs after the property initializers, so the format object already exists.
        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Timestamp, orientation, preferences and disk values are read anew on each call. For example,
     * with no advertising id and tracking not limited, the output starts with
     * "AdvertisingTrackingEnabled: true".
     */
    override fun toString() = "".injectAdvertisingInfo().injectGlobalAttributes().injectOrientation().injectTimestamp()
            .injectSystemInfo().injectSignedInStatus().injectExternalAttributes()
            .injectAppInfo().injectDeviceInfo()

    private fun String.injectAdvertisingInfo(): String {
        var result = this

        if (advertisingIdentifier != null) {
            result += addAttribute("AdvertisingIdentifier", advertisingIdentifier)
        }

        // Inverted, so true means tracking is allowed.
        result += addAttribute("AdvertisingTrackingEnabled", !isLimitTrackingEnabled)

        return result
    }

    private fun String.injectGlobalAttributes(): String {
        var result = this

        // Appends nothing when globalAttributes is null. Stored keys are written as given, even if
        // another inject step uses the same key.
        globalAttributes?.forEach {
            result += addAttribute(it.key, it.value)
        }

        return result
    }

    private fun String.injectOrientation(): String {
        var result = this

        // Computed from the current display on each call, so a rotation shows up in the next
        // string.
        val orientation = AnalyticsUtils.getOrientationFromResolution(display)
        val analyticsOrientation = AnalyticsUtils.getAnalyticsOrientation(orientation)

        result += addAttribute("Orientation", analyticsOrientation)

        return result
    }

    private fun String.injectTimestamp(): String {
        val now = Date()

        var result = this

        result += addAttribute("Timestamp", timestampFormatDefault.format(now))
        result += addAttribute("TimestampTZ", timestampFormatRFC3339.format(now))

        return result
    }

    private fun String.injectSystemInfo(): String {
        var result = this

        result += addAttribute("OSVersion", Build.VERSION.RELEASE)

        result += addAttribute("IsAndroid", true)

        result += addAttribute("FirebaseInstanceId", firebaseInstanceId)

        return result
    }

    private fun String.injectSignedInStatus(): String = this + addAttribute("UserIsSignedIn", signedIn)

    private fun String.injectExternalAttributes(): String {
        var result = this

        // Written even while userToken still has its initial value.
        result += addAttribute("RichieDeviceIdentifier", userToken)

        val preferences = PreferenceManager.getDefaultSharedPreferences(contextProvider())

        preferences.getString(PREFERENCES_KEY_EXTERNAL_USER_ID, null)?.let { externalUserId ->
            result += addAttribute("PublisherExternalUserId", externalUserId)
        }

        accessLevelAnalytics?.let {
            val accessLevel = it.accessLevel()
            result += addAttribute("AccessLevel", accessLevel.analyticsValue)

            // The entitlement source line appears only for the all-access entitlement level.
            if (accessLevel == NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
                result += addAttribute("AllAccessEntitlementSource", it.allAccessEventSource().analyticsValue)
            }
        }

        return result
    }

    private fun String.injectAppInfo(): String {
        var result = this

        result += addAttribute("AppName", appName)
        result += addAttribute("Version", versionNumber)
        result += addAttribute("BundleID", applicationId)

        result += addAttribute("UserAgent", userAgent)

        return result
    }

    private fun String.injectDeviceInfo(): String {
        val metrics = Resources.getSystem().displayMetrics
        // A 1080 by 1920 screen gives "1080x1920".
        val resolution = "${metrics.widthPixels}x${metrics.heightPixels}"

        var result = this

        result += addAttribute("SCREEN_RESOLUTION", resolution)

        result += addAttribute("DISK_TOTAL_MB", DiskUtils.totalSpace())
        result += addAttribute("DISK_FREE_MB", DiskUtils.freeSpace())
        result += addAttribute("DISK_USED_MB", DiskUtils.usedSpace())

        return result
    }

    /**
     * The value is rendered through string templating, so null prints as "null" and
     * addAttribute("Version", "1.2") gives "Version: 1.2" followed by a newline.
     */
    private fun addAttribute(key: String, value: Any?) = "$key: $value\n"

}
