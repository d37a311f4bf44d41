package fi.selbenix.maggio.library

/**
 * Wait time for an app config request, held as a Long.
 */
private const val APP_CONFIG_REQUEST_WAIT_TIME = 2500L
