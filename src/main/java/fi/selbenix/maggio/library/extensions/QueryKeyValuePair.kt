/*
 * Holds one query parameter; the value is null when the component had no '=' sign.
 */
package fi.selbenix.maggio.library.extensions

data class QueryKeyValuePair(val key: String, val value: String?)
