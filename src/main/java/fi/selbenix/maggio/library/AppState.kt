package fi.selbenix.maggio.library

/**
 * Where the app's start-up is: MaggioStandalone moves from UNINITIALIZED to WAITING once the app is
 * created, and to OK, RECOVERABLE_ERROR or SD_CARD_MISSING as the launch ends.
 */
enum class AppState {
    UNINITIALIZED,
    WAITING,
    OK,
    RECOVERABLE_ERROR,
    SD_CARD_MISSING
}
