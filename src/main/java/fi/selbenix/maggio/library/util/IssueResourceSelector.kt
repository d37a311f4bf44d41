/*
 * Chooses, for each issue, the variant that ranks highest in a prioritized name list while a
 * stream parser reports variants. The index of the best match so far persists between calls, so it
 * must be reset between issues, or an earlier issue's match blocks weaker ones.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.maggio.library.io.IssuesJsonStreamParser
import fi.selbenix.maggio.library.model.RemoteIssue
import fi.selbenix.maggio.reader.model.VariantConfigurator

class IssueResourceSelector private constructor(private val preferredVariants: Array<String>) :
    IssuesJsonStreamParser.VariantSelector {

    private var matchedVariantIndex: Int = -1

    override fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant) {
        // Index 0 is the top preference, so nothing can beat it.
        if (0 == matchedVariantIndex) {
            return
        }
        for (index in preferredVariants.indices) {
            // E.g. with a match at index 1, indices 0 and 1 are checked, then the loop stops.
            if (-1 != matchedVariantIndex && index > matchedVariantIndex) {
                return
            }
            if (preferredVariants[index].equals(variant.name, ignoreCase = true)) {
                matchedVariantIndex = index
                issue.variant = RemoteIssue.Variant(variant)
                return
            }
        }
    }

    override fun shouldParseVariant(variantName: String): Boolean {
        return preferredVariants.contains(variantName)
    }

    public override fun reset() {
        matchedVariantIndex = -1
    }

    companion object {

        @JvmStatic
        fun from(context: Context): IssueResourceSelector =
            IssueResourceSelector(VariantConfigurator.buildPrioritizedSupportedVariantsList(context))
    }
}
