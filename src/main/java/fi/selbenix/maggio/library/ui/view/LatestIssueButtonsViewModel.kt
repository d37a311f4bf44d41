package fi.selbenix.maggio.library.ui.view

/**
 * The no-access text and the action buttons of a LatestIssueView.
 */
class LatestIssueButtonsViewModel(
    @JvmField val noAccessToIssueString: String?,
    @JvmField val buttons: List<LatestIssueButtonViewModel>
)
