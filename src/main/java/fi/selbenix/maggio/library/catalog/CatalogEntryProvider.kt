/*
 * Looks up a catalog entry by uuid and hands it, or null, to a callback.
 */
package fi.selbenix.maggio.library.catalog

interface CatalogEntryProvider {
    fun getCatalogEntryWithUuid(uuid: String, callback: (catalogEntry: CatalogEntry?) -> Unit)
}
