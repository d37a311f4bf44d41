/*
 * Gson model for the publisher's display name, which may be null.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PublisherData(
        @SerializedName("PublisherDisplayName")
        val publisherDisplayName: String?
)
