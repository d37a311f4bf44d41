/*
 * Builds the app's storage paths under either the internal files directory or a package-named
 * folder inside the SD card files directory. Every path getter returns null when the chosen
 * location can't be resolved, so callers must handle a missing directory; nothing here creates
 * directories.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.richiekit.StorageOption
import java.io.File

object DataStorage {
    private fun storageDir(context: Context, option: StorageOption): File? {

        // Any StorageOption other than INTERNAL or EXTERNAL yields null.
        return when (option) {
            StorageOption.INTERNAL -> {
                context.filesDir
            }
            StorageOption.EXTERNAL -> {
                StorageOption.sdCardFilesDir(context)?.let { File(it, context.packageName) }
            }
            else -> null
        }
    }

    @JvmStatic
    fun issuesJsonFile(context: Context, storageLocation: StorageOption): File? {
        return storageDir(context, storageLocation)?.let { File(it, "issues.json") }
    }

    @JvmStatic
    fun issuesCacheDir(context: Context, storageOption: StorageOption): File? {
        return storageDir(context, storageOption)?.let { File(it, "issues") }
    }

    @JvmStatic
    fun issueDownloadDir(context: Context, storageOption: StorageOption, issueId: String): File? {
        // Nests under issuesCacheDir, e.g. <storage>/issues/<issueId>.
        return issuesCacheDir(context, storageOption)?.let { File(it, issueId) }
    }

    @JvmStatic
    fun isUsingSdCardStorageButIsNotAvailable(userProfile: UserProfile, context: Context): Boolean =
        userProfile.storageLocation() == StorageOption.EXTERNAL && StorageOption.sdCardFilesDir(context) == null

    @JvmStatic
    fun maggioNewsDir(context: Context, storageOption: StorageOption): File? {
        return storageDir(context, storageOption)?.let { File(it, "maggionews2") }
    }
}
