package fi.selbenix.maggio.library.model

/**
 * Variable holder for tracking user's consent.
 */
object PrivacyPolicyConsentHolder {
    /**
     * Null until assigned, so callers must handle the null case.
     */
    var privacyPolicyConsent: PrivacyPolicyConsent? = null
}
