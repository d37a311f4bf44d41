package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

/**
 * A complete description of the in-app purchases which entitle a user to subscriptions (or not).
 *
 * @param singles The complete list descriptions of single purchases (e.g. issues purchases).
 * @param subscriptions The complete list of subscriptions.
 */
data class InAppPurchaseDescriptions(
    val singles: List<InAppBillingPurchase>,
    val subscriptions: List<InAppBillingPurchase>
) {
    /**
     * Stored with Gson property names, so renaming a property makes previously written JSON
     * unreadable by fromJson.
     */
    fun jsonRepresentation(): String = Gson().toJson(this)

    val isEmpty: Boolean
        get() = (singles.isEmpty() && subscriptions.isEmpty())

    companion object {
        // Gson skips Kotlin null checks, so a list missing from the JSON is left null despite its
        // non-null type.
        fun fromJson(json: String): InAppPurchaseDescriptions {
            return Gson().fromJson(json, InAppPurchaseDescriptions::class.java)
        }
    }
}
