/*
 * Holds one process-wide configuration and fans every call out to a list of LibraryEventLogger
 * instances. configure must run first: until then eventLoggers is null, so every forwarding call
 * only logs a warning and does nothing else. write passes each event through the EventIdDecorator
 * before the loggers see it. startSession and resumeSession notify the
 * AnalyticsSessionIdCoordinator first, then forward to the loggers.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.richiekit.Log
import org.json.JSONObject

/**
 * Logs generic library analytics events. Event IDs are globally managed.
 */
object LibraryAnalytics {

    const val EXTRA_GLOBAL_ATTRIBUTES = "global_attributes"
    /**
     * Stays null until configure runs, and isEventLoggingConfigured reads it as the configured
     * flag.
     */
    private var eventLoggers: List<LibraryEventLogger>? = null
    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var eventIdDecorator: EventIdDecorator? = null
    private var screenIdCoordinator: ScreenIdCoordinator? = null

    val isEventLoggingConfigured: Boolean
        get() = eventLoggers != null

    fun configure(
        loggers: List<LibraryEventLogger>,
        analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator,
        eventIdDecorator: EventIdDecorator,
        screenIdCoordinator: ScreenIdCoordinator
    ) {

        // A second configure call is ignored, so the collaborators from the first call stay in
        // place.
        if (isEventLoggingConfigured) {
            Log.error("Event logging has already been configured.")
            return
        }

        this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
        this.eventIdDecorator = eventIdDecorator
        this.screenIdCoordinator = screenIdCoordinator
        // Assigned last, so the configured flag turns true only after the three coordinators are
        // set.
        eventLoggers = loggers
    }

    fun setExtraGlobalAttributes(globalAttributes: JSONObject?) {
        mapFunctionToLoggers { it.setGlobalAttributes(globalAttributes) }
    }

    fun setSignedIn(isSignedIn: Boolean) {
        mapFunctionToLoggers { it.setSignedIn(isSignedIn) }
    }

    fun write(event: LibraryEvent) {

        // Decoration runs before the fan-out, so every logger receives the same decorated
        // instance; with no decorator the event is still forwarded.
        eventIdDecorator?.decorateEvent(event) ?:
                Log.warn("Use configure before using this class")

        mapFunctionToLoggers { it.onEvent(event) }
    }

    fun startSession() {

        analyticsSessionIdCoordinator?.onStartSession()
                ?: Log.warn("Use configure before using this class")

        mapFunctionToLoggers { it.startSession() }
    }

    fun resumeSession() {

        analyticsSessionIdCoordinator?.onResumeSession()
                ?: Log.warn("Use configure before using this class")

        mapFunctionToLoggers { it.resumeSession() }
    }

    /**
     * Unlike start and resume, ending a session does not touch the session ID coordinator.
     */
    fun endSession() {
        mapFunctionToLoggers { it.endSession() }
    }

    fun addExternalAttributes(attributes: Map<String, Any?>) {
        mapFunctionToLoggers { it.addExternalAttributes(attributes) }
    }

    fun removeExternalAttribute(externalAttribute: String) {
        mapFunctionToLoggers { it.removeExternalAttribute(externalAttribute) }
    }

    private fun mapFunctionToLoggers(function: (logger: LibraryEventLogger) -> Unit) {
        // map is used only for its side effects, and loggers run in list order. An empty list
        // produces no warning.
        eventLoggers?.map { function(it) } ?: Log.warn("No event loggers have been set!")
    }
}
