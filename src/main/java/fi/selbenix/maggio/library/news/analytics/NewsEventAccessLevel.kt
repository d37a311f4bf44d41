package fi.selbenix.maggio.library.news.analytics

/**
 * The user's access to news, as the AccessLevel analytics attribute.
 */
enum class NewsEventAccessLevel(val analyticsValue: String) {
    ALL_ACCESS_ENTITLEMENT("all_access_entitlement"),
    METERED_ACCESS("metered_access"),
    NO_ACCESS("no_access")
}
