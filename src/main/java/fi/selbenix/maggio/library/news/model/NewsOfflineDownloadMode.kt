package fi.selbenix.maggio.library.news.model

/**
 * When feeds are cached for offline reading. The value is the stored setting and the settings
 * toggle index.
 */
enum class NewsOfflineDownloadMode(val value: Int) {
    NEVER(0),
    WIFI(1),
    ALWAYS(2)
}
