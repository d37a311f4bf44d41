package fi.selbenix.maggio.library.entitlements

/**
 * The server known access information to a particular issue.
 */
enum class IssueAccess(val stringValue: String) {
    /** unresolved access */
    UNKNOWN("unknown"),

    /** the user has access to this resource */
    HAS_ACCESS("access"),

    /** the user has no access to this resource */
    NO_ACCESS("no_access");
}
