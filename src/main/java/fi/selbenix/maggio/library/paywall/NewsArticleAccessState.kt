/*
 * Lists the states that a news article's access can be in under the paywall.
 */
package fi.selbenix.maggio.library.paywall

enum class NewsArticleAccessState {
    UNKNOWN,
    NO_ACCESS,
    CAN_BE_ACCESSED_VIA_METERED_PAYWALL,
    METERED_PAYWALL_FULL,
    HAS_ACCESS,
    NEEDS_PREMIUM_ACCESS
}
