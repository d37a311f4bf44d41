/*
 * Builds the ordered list of analytics event loggers: an HTTP logger first, then loggers created
 * by reflection from class names listed in two string-array resources, the default list before the
 * additional one. A JSON object of extra global attributes is read once from the default shared
 * preferences and passed to every logger built here. After the HTTP logger is added, it is also
 * handed to the caller's callback as an AnalyticsContextProvider. Unparseable stored attributes
 * become null, and a listed class that fails to load is logged and skipped, so one bad entry does
 * not stop the others.
 */
@file:JvmName("LibraryEventLoggersCreator")

package fi.selbenix.maggio.library.event

import android.content.Context
import android.preference.PreferenceManager
import fi.selbenix.maggio.library.AdvertisingInfo
import fi.selbenix.maggio.library.R
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.interfaces.AnalyticsContextProvider
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue
import org.json.JSONObject

fun createLoggers(
        context: Context,
        advertisingInfo: AdvertisingInfo,
        httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
        downloadQueue: IUrlDownloadQueue,
        userAgent: String,
        hasPrivacyPolicyConsent: () -> Boolean,
        analyticsContextProviderCallback: (AnalyticsContextProvider) -> Unit): List<LibraryEventLogger> {

    val loggers = ArrayList<LibraryEventLogger>()

    val globalAttributes = getExtraGlobalAttributes(context)

    createHttpEventLogger(
            context,
            advertisingInfo,
            globalAttributes,
            httpAnalyticsConfiguration,
            downloadQueue,
            userAgent,
            hasPrivacyPolicyConsent)

            ?.let { logger ->
                loggers.add(logger)
                // The callback runs after the logger is in the list and after onCreate and
                // setGlobalAttributes have been applied, so it receives a configured instance.
                analyticsContextProviderCallback(logger)
            }

    // The resource loggers come after the HTTP logger, and the default ones come before the
    // additional ones, so the list order follows this call order.
    addDefaultLoggers(context, loggers, globalAttributes)
    addAdditionalLoggers(context, loggers, globalAttributes)

    return loggers
}

private fun createHttpEventLogger(
        context: Context,
        advertisingInfo: AdvertisingInfo,
        globalAttributes: JSONObject?,
        httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
        urlDownloadQueue: IUrlDownloadQueue,
        userAgent: String,
        hasPrivacyPolicyConsent: () -> Boolean): HttpEventLogger? =

        HttpEventLogger(
                httpAnalyticsConfiguration,
                advertisingInfo.identifier,
                advertisingInfo.isLimitTrackingEnabled,
                urlDownloadQueue,
                userAgent,
                HttpEventLogger.PrivacyPolicyConsent { hasPrivacyPolicyConsent.invoke() })
                .apply {
                    // The logger receives the context through onCreate before its global
                    // attributes are set.
                    onCreate(context)
                    setGlobalAttributes(globalAttributes)
                }

/**
 * Returns null when the "global_attributes" preference is absent or its text is not a valid JSON
 * object. For example, stored {"a":1} yields an object, while stored "abc" makes the JSONObject
 * constructor throw, and the exception is swallowed below.
 */
private fun getExtraGlobalAttributes(context: Context): JSONObject? {
    try {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("global_attributes", null)
                ?.let { string -> JSONObject(string) }
    } catch (ignored: Exception) {
    }

    return null
}

private fun addDefaultLoggers(context: Context,
                              loggers: MutableList<LibraryEventLogger>,
                              globalAttributes: JSONObject?) {
    addLoggers(
            context,
            loggers,
            R.array.m_config_default_event_loggers,
            globalAttributes)
}

private fun addAdditionalLoggers(context: Context,
                                 loggers: MutableList<LibraryEventLogger>,
                                 globalAttributes: JSONObject?) {
    addLoggers(
            context,
            loggers,
            R.array.m_config_additional_event_loggers,
            globalAttributes)
}

private fun addLoggers(context: Context,
                       loggers: MutableList<LibraryEventLogger>,
                       arrayId: Int,
                       globalAttributes: JSONObject?) {
    // An empty array adds nothing.
    val classNames = context.resources.getStringArray(arrayId)

    for (className in classNames) {
        try {
            // An unknown class name throws here and is caught below, so the remaining names are
            // still tried.
            val cls = Class.forName(className)
            val loggerObject = initializeEventLogger(context, cls, globalAttributes)
            // A null result from initializeEventLogger is skipped without being logged.
            if (loggerObject != null) {
                loggers.add(loggerObject)
            }
        } catch (ex: Exception) {
            Log.error(ex)
        }
    }
}
