@file:JvmName("LibraryEventLoggerCreator")

package fi.selbenix.maggio.library.event

import android.content.Context
import org.json.JSONObject

/**
 * Creates a [LibraryEventLogger] instance. The lifecycle methods [LibraryEventLogger.onCreate]
 * and [LibraryEventLogger.setGlobalAttributes] will be called on the created logger, so it can
 * initialize itself and take the extra global attributes.
 *
 * @param context The current context.
 * @param eventLoggerClass The event logger class to be instantiated.
 * @param globalAttributes The extra global attributes passed to the logger.
 * @return The initialized event logger.
 */
@Throws(InstantiationException::class, IllegalAccessException::class)
fun initializeEventLogger(
    context: Context,
    eventLoggerClass: Class<*>,
    globalAttributes: JSONObject?
): LibraryEventLogger {
    // Needs a public no-argument constructor; a class not implementing LibraryEventLogger fails
    // here with ClassCastException.
    val logger = eventLoggerClass.newInstance() as LibraryEventLogger
    // onCreate runs first so the logger is initialized before it receives the global attributes.
    logger.onCreate(context)
    logger.setGlobalAttributes(globalAttributes)
    return logger
}
