/*
 * Pairs a product id with its purchase state, from purchased to unknown.
 */
package fi.selbenix.maggio.library.billing

data class SimpleIapProduct(
    val id: String,
    val state: State
) {
    enum class State {
        PURCHASED,
        PURCHASING,
        PURCHASE_ERROR,
        UNKNOWN
    }
}
