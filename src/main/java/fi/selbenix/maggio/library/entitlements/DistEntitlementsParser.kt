/*
 * Turns an entitlements JSON object into an IssueAccessEntitlements value. parseEntitlements first
 * checks the "everything" flag and returns early when it is set. Otherwise it hands the "guids"
 * and "products" arrays to the two private parsers and passes both results to
 * IssueAccessEntitlements.access. Malformed entries are logged and skipped rather than stopping
 * the parse, so the result may hold fewer items than the input.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.ui.DateFormatProvider
import fi.selbenix.richiekit.Log
import java.text.ParseException
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless parser: each call works only on the JSON it is given.
 */
internal object DistEntitlementsParser {

    /**
     * Parses the following entitlements json:
     * - Nothing
     * - Single item {"everything": true}
     * - Only guids {"guids": [string]}
     * - Guid and products {"guids": [string], "products": [{"product_tag": string, "ranges": [{"from": string, "to": string}]}]}
     */
    @Throws(ParseException::class)
    fun parseEntitlements(entitlementsJson: JSONObject): IssueAccessEntitlements {
        // A missing or non-boolean "everything" key counts as false, so parsing falls through to
        // guids and products.
        if (entitlementsJson.optBoolean("everything", false)) {
            // Extra keys next to "everything: true" are only warned about; the "guids" and
            // "products" keys are never read on this path.
            if (entitlementsJson.length() > 1) {
                Log.warn(object : Log.LogMessage {
                    override fun message(): String {
                        return "Unexpected amount of entitlements values when 'everything: true': $entitlementsJson"
                    }
                })
            }
            return IssueAccessEntitlements.accessToEverything()
        }

        // A missing key gives null, which is kept apart from a present but empty array.
        val guids = parseGuids(entitlementsJson.optJSONArray("guids"))
        val products = parseProducts(entitlementsJson.optJSONArray("products"))
        return IssueAccessEntitlements.access(guids, products)
    }

    /**
     * Returns null when the array is absent and a list, possibly empty, when it is present.
     * Entries keep their order from the JSON.
     */
    private fun parseGuids(guidsJson: JSONArray?): List<String>? {
        guidsJson?.let {
            val parsedGuids: MutableList<String> = ArrayList()
            for (i in 0 until guidsJson.length()) {
                val guid = guidsJson.optString(i)
                if (guid == null) {
                    Log.warn(object : Log.LogMessage {
                        override fun message(): String {
                            return "Invalid guid at index $i"
                        }
                    })
                } else {
                    parsedGuids.add(guid)
                }
            }
            return parsedGuids
        }
        return null
    }

    /**
     * Same null-versus-empty contract as parseGuids. Each product that passes all checks becomes
     * one IssueProductAccessEntitlement.
     */
    @Throws(ParseException::class)
    private fun parseProducts(productsJson: JSONArray?): List<IssueProductAccessEntitlement>? {
        productsJson?.let {
            val parsedProducts: MutableList<IssueProductAccessEntitlement> = ArrayList()
            for (i in 0 until productsJson.length()) {
                val productJson = productsJson.optJSONObject(i)
                if (productJson == null) {
                    Log.warn(object : Log.LogMessage {
                        override fun message(): String {
                            return "Invalid product json at index $i"
                        }
                    })
                    continue
                }

                val productTag = productJson.optString("product_tag")
                var validProduct = true
                // Stays null when "ranges" is missing or empty, and is passed on as null rather
                // than as an empty list.
                var parsedDateRanges: MutableList<List<Date>>? = null
                productJson.optJSONArray("ranges")?.let { dateRangesJson ->
                    for (j in 0 until dateRangesJson.length()) {
                        val dateRangeJson = dateRangesJson.optJSONObject(j)
                        if (dateRangeJson == null) {
                            Log.warn(object : Log.LogMessage {
                                override fun message(): String {
                                    return "Invalid range json at index $j"
                                }
                            })
                            validProduct = false
                            // One bad range rejects the whole product; the ranges before it that
                            // were already parsed are discarded with it.
                            break
                        }

                        val fromString = dateRangeJson.optString("from")
                        val toString = dateRangeJson.optString("to")
                        if (fromString == null || toString == null) {
                            Log.warn(object : Log.LogMessage {
                                override fun message(): String {
                                    return "Missing from and/or to fields: $dateRangeJson"
                                }
                            })
                            validProduct = false
                            break
                        }

                        // A value that cannot be parsed yields null here and is handled by the
                        // check below.
                        val fromDate = DateFormatProvider.parseWithoutTimeZone(fromString)
                        val toDate = DateFormatProvider.parseWithoutTimeZone(toString)
                        if (fromDate == null || toDate == null) {
                            Log.warn(object : Log.LogMessage {
                                override fun message(): String {
                                    return "Could not parse dates: $dateRangeJson"
                                }
                            })
                            validProduct = false
                            break
                        }

                        if (parsedDateRanges == null) {
                            parsedDateRanges = ArrayList()
                        }
                        // Each range is stored as a two-element list, from first and to second.
                        // The order of the two dates is not checked.
                        parsedDateRanges.add(listOf(fromDate, toDate))
                    }
                }

                // For example, ranges [{valid}, {unparseable}] add the first pair, hit the break
                // on the second and end up here, so that product is dropped while the remaining
                // products are still parsed.
                if (!validProduct) {
                    Log.warn(object : Log.LogMessage {
                        override fun message(): String {
                            return "Invalid dict range: $productJson"
                        }
                    })
                } else {
                    parsedProducts.add(IssueProductAccessEntitlement(productTag, parsedDateRanges))
                }
            }
            // Products that were skipped as invalid are left out of this list, so it may be
            // shorter than the input array.
            return parsedProducts
        }
        return null
    }
}
