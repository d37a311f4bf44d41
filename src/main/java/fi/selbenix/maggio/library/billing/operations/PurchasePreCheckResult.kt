/*
 * Maps billing response codes to named results; fromInt returns FAILED for any code with no match,
 * such as 42.
 */
package fi.selbenix.maggio.library.billing.operations

enum class PurchasePreCheckResult(val value: Int) {
    OK(0),
    CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    /**
     * -100 matches the default that preCheckPurchaseResult uses when RESPONSE_CODE is absent.
     */
    FAILED(-100);

    companion object {
        private val map = values().associateBy(PurchasePreCheckResult::value)
        fun fromInt(type: Int) = map[type] ?: FAILED
    }
}
