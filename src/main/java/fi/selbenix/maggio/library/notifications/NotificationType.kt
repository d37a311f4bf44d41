/*
 * Enum of the notification kinds ISSUE, ALERT and UNKNOWN.
 */
package fi.selbenix.maggio.library.notifications

enum class NotificationType {
    ISSUE, ALERT, UNKNOWN
}
