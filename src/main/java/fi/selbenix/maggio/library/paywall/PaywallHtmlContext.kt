/*
 * Builds a JSON object describing the paywall state and hands it to the paywall page in a web view
 * through one script call. updateContext assembles the free article count, subscription products,
 * user, access text and flags, with the product and user sections built by helpers. The whole
 * object goes out in a single evaluateJavascript call, so each update replaces the page's view of
 * the state as a whole.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import org.json.JSONArray
import org.json.JSONObject

class PaywallHtmlContext {
    companion object {
        fun updateContext(
                mraidWebViewWrapper: MraidWebViewWrapper,
                freeArticlesLeft: Int,
                subscriptionProducts: List<SimpleIapProduct>,
                accessInformationProvider: () -> String,
                userProfile: UserProfile,
                restoring: Boolean,
                iapContext: PaywallIapContext?
        ) {
            val paywallContextJson = JSONObject()

            val paywallContentJson = JSONObject()
            paywallContentJson.put("free_articles_left", freeArticlesLeft)
            paywallContextJson.put("paywall", paywallContentJson)

            paywallContextJson.put("iap_products", iapProductsJson(subscriptionProducts, iapContext))

            paywallContextJson.put("user", userJson(userProfile))

            // The provider is called on each update, so the access text reflects the moment the
            // context is built.
            paywallContextJson.put("news_access", accessInformationProvider())

            paywallContextJson.put("client_updates_iap_price", true)

            // restore_state is left out rather than cleared when not restoring.
            if (restoring) {
                paywallContextJson.put("restore_state", "restoring")
            }

            passContextToWebView(mraidWebViewWrapper, paywallContextJson)
        }

        private fun passContextToWebView(mraidWebViewWrapper: MraidWebViewWrapper, context: JSONObject) {
            // JSONObject's string form is a JSON literal, which is also a valid JavaScript object
            // expression, so it can be embedded directly in the call.
            mraidWebViewWrapper.evaluateJavascript("richie.paywall.setContext($context);")
        }

        private fun userJson(userProfile: UserProfile): JSONObject? {
            // Returning null makes JSONObject.put remove the "user" key, so an unauthenticated
            // user produces no user entry at all.
            if (!userProfile.isAuthenticated) {
                return null
            }
            return JSONObject().apply {
                put("username", userProfile.userName)
                put("display_name", userProfile.userName)
            }
        }

        private fun iapProductsJson(products: List<SimpleIapProduct>, iapContext: PaywallIapContext?): JSONObject {
            fun product(product: SimpleIapProduct): JSONObject {
                val currentPlanJson = JSONObject()
                currentPlanJson.put("identifier", product.id)

                // Price is included only when the billing context knows the product and reports a
                // price; otherwise the page receives just identifier and state.
                val inAppBillingProduct = iapContext?.productForIdentifier(product.id)
                if (inAppBillingProduct != null) {
                    val priceString = inAppBillingProduct.price
                    if (priceString !== null) {
                        currentPlanJson.put("price", priceString)
                    }
                }

                val stateString: String =
                        when (product.state) {
                            SimpleIapProduct.State.PURCHASED -> {
                                "purchased"
                            }
                            SimpleIapProduct.State.PURCHASING -> {
                                "purchasing"
                            }
                            SimpleIapProduct.State.PURCHASE_ERROR -> {
                                "purchaseError"
                            }
                            // UNKNOWN maps to an empty string, so the state key is still present
                            // for every product.
                            SimpleIapProduct.State.UNKNOWN -> {
                                ""
                            }
                        }
                currentPlanJson.put("state", stateString)

                return currentPlanJson
            }

            val productsJson = JSONObject()
            val subscriptionProductsJson = JSONArray()
            for (subscriptionProduct in products) {
                subscriptionProductsJson.put(product(subscriptionProduct))
            }
            productsJson.put("subscription_products", subscriptionProductsJson)
            return productsJson
        }
    }
}
