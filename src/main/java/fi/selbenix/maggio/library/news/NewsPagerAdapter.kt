package fi.selbenix.maggio.library.news

private const val WEB_VIEW_CONTAINER_TAG: Int = 1305937590

/**
 * Caps how many times loading HTML is retried.
 */
private const val MAX_NUM_RETRIES_LOADING_HTML = 3
