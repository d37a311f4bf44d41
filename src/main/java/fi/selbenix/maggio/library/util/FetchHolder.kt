package fi.selbenix.maggio.library.util

import fi.selbenix.richiefetch.Fetch

object FetchHolder {
    /**
     * Set by MaggioStandaloneApp at start-up; null before.
     */
    var fetch: Fetch? = null
}
