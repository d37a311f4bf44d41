package fi.selbenix.maggio.library.news.analytics

/**
 * Where an all-access entitlement came from, as the AllAccessEntitlementSource analytics attribute.
 */
enum class NewsEventAllAccessEntitlementSource(val analyticsValue: String) {
    LOGIN("login"),
    IAP("iap"),
    NONE("none")
}
