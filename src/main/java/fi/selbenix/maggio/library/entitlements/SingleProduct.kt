/*
 * Wraps a single product identifier string in a data class.
 */
package fi.selbenix.maggio.library.entitlements

data class SingleProduct(val productId: String)
