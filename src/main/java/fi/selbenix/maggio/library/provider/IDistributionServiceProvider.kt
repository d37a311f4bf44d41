/*
 * Declares the two factories that supply distribution service helpers for public and content
 * requests.
 */
package fi.selbenix.maggio.library.provider

import fi.selbenix.maggio.library.io.DistributionServiceHelper

interface IDistributionServiceProvider {
    fun newPublicService(): DistributionServiceHelper
    fun newContentService(): DistributionServiceHelper
}
