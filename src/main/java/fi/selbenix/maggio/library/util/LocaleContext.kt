/*
 * Wraps a Context so string and resource lookups use a given locale. On API 17 and later with a
 * non-null locale, it builds a configuration context for that locale; otherwise it uses the passed
 * context unchanged.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import fi.selbenix.richiekit.Log
import java.util.Locale

class LocaleContext(context: Context, locale: Locale?) {
    private val context: Context
    val locale: Locale

    init {
        if (locale != null && Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
            val configuration = Configuration()
            configuration.setLocale(locale)
            this.context = context.createConfigurationContext(configuration)
        } else {
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.")
            this.context = context
        }
        // Locale.ROOT is used when none is given, even though lookups then follow the original
        // context's locale.
        this.locale = locale ?: Locale.ROOT
    }

    val resources: Resources
        get() = context.getResources()

    fun getString(resourceId: Int): String {
        return context.getString(resourceId)
    }

    fun getString(resourceId: Int, vararg formatArgs: Any?): String {
        return context.getString(resourceId, *formatArgs)
    }
}
