/*
 * Reports which app an article was shared to: every extra holding a ComponentName is resolved
 * through the PackageManager to that app's visible label, which is passed to onArticleShared.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import fi.selbenix.maggio.library.event.onArticleShared

class ArticleShareIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Both are nullable in the platform signature, and without either there is nothing to read
        // or resolve.
        if (intent == null || context == null) {
            return
        }

        val extras = intent.extras
        val keys: Set<String>? = extras?.keySet()
        keys?.let {
            for (key in it) {
                // Extras of other types cast to null and are skipped. A package that cannot be
                // looked up throws and is ignored, so one bad key does not stop the remaining
                // keys.
                try {
                    val component = intent.extras?.get(key) as? ComponentName
                    with(context.packageManager) {
                        component?.let {
                            onArticleShared(
                                getApplicationLabel(getApplicationInfo(it.packageName, PackageManager.GET_META_DATA))
                                    .toString()
                            )
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }
    }
}
