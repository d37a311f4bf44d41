/*
 * Wipes the library database once for any install that lacks the stored dist v3 flag, and clears
 * the issues ETag so that issues sync again from scratch. Later calls see the flag and do nothing.
 * The flag is written before the deletion, so the wipe is not retried even if the deletion fails.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import fi.selbenix.maggio.library.provider.LibraryDatabase
import fi.selbenix.richiekit.Log

/**
 * A different key value would read as false on every existing install and trigger the wipe once
 * more.
 */
private const val KEY_HAS_DIST_V3 = "has_dist_v3_2"

internal class VersionChecks(
    private val context: Context,
    private val userProfile: UserProfile
) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    companion object {
        @JvmStatic
        fun create(context: Context, userProfile: UserProfile): VersionChecks {
            return VersionChecks(context, userProfile)
        }
    }

    private fun hasDistV3() = preferences.getBoolean(KEY_HAS_DIST_V3, false)

    private fun setHasDistV3() {
        preferences
            .edit()
            .putBoolean(KEY_HAS_DIST_V3, true)
            .apply()
    }

    fun performDatabaseChecks() {
        deleteIssuesIfNotOnDistV3()
    }

    private fun deleteIssuesIfNotOnDistV3() {
        if (hasDistV3()) return

        setHasDistV3()
        Log.debug({ "Dist v3 support not detected, deleting all issues" })

        val deleted = LibraryDatabase.deleteDatabase(context)
        Log.debug({ "Database deleted: " + deleted })

        // To cause a re-sync of issues
        userProfile.issuesETag = null
    }
}
