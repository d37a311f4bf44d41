/*
 * Builds DistributionServiceHelper instances from one process-wide configuration of user profile,
 * download queue and endpoint. configure must run before either factory method, because reading
 * the lateinit fields earlier throws. The public service targets the configured endpoint, while
 * the content service targets the server name from the stored app config.
 */
package fi.selbenix.maggio.library.provider

import android.text.TextUtils

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.DistributionServiceHelper
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

internal object DistributionServiceProvider : IDistributionServiceProvider {

    private lateinit var downloadQueue: IUrlDownloadQueue
    private lateinit var serviceEndpoint: String
    private lateinit var userProfile: UserProfile

    fun configure(userProfile: UserProfile, downloadQueue: IUrlDownloadQueue, serviceEndpoint: String) {
        this.userProfile = userProfile
        this.downloadQueue = downloadQueue
        this.serviceEndpoint = serviceEndpoint
    }

    override fun newPublicService(): DistributionServiceHelper {
        // An empty or null authorization is passed on as null, so the helper gets either a real
        // value or nothing.
        val authorization = userProfile.authorization
        val etag = userProfile.appConfigETag
        return DistributionServiceHelper(
                serviceEndpoint,
                downloadQueue,
                if (TextUtils.isEmpty(authorization)) null else authorization,
                etag
        )
    }

    override fun newContentService(): DistributionServiceHelper {
        val etag = userProfile.issuesETag
        val appConfig = userProfile.appConfig

        // The content service depends on app config saved earlier, and without it this throws
        // instead of building a helper.
        if (appConfig == null) {
            throw IllegalStateException("who-am-i data not stored")
        } else {
            return DistributionServiceHelper(appConfig.serverName, downloadQueue, null, etag)
        }
    }
}
