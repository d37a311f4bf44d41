package fi.selbenix.maggio.library.ui.view

import android.view.View

/**
 * One action button of a LatestIssueView. A buttonType of 1 gets the purchase (special) style.
 */
class LatestIssueButtonViewModel(
    @JvmField val title: String,
    @JvmField val action: View.OnClickListener,
    @JvmField val buttonType: Int
)
