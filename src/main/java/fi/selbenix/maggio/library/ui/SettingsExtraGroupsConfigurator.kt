/*
 * Builds extra settings cards from SettingsViewGroup data. For each group it inflates a card and
 * inserts it into the container at consecutive positions from initialIndex. It shows the group's
 * title when one is present and adds one themed button per entry that opens that entry's URL. The
 * created cards are returned in group order.
 */
@file:JvmName("SettingsExtraGroupsConfigurator")

package fi.selbenix.maggio.library.ui

import android.content.res.Resources
import android.support.v7.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewGroup
import fi.selbenix.richiekit.CommonIntentLauncher

internal fun configureExtraGroups(extraGroups: Array<SettingsViewGroup>, container: ViewGroup, initialIndex: Int, inflater: LayoutInflater): List<View> {
    val result = mutableListOf<View>()
    val resources = container.resources
    for ((i, group) in extraGroups.withIndex()) {
        // Destructuring follows the data class's component order, so the first component is the
        // buttons and the second is the title.
        val (buttons, title) = group
        val cardView = configureCardView(inflater, resources)

        // Example: initialIndex 2 with three groups inserts the cards at positions 2, 3 and 4,
        // keeping group order after the container's first two children.
        container.addView(cardView, initialIndex + i)
        configureTitle(title, cardView)
        configureButtons(cardView, buttons, container, resources)
        result.add(cardView)
    }
    return result
}

private fun configureCardView(inflater: LayoutInflater, resources: Resources): View {
    // The card is inflated without a parent, so its XML layout params are not applied; the
    // explicit params below set full width, wrap-content height and margins on the top and sides
    // only.
    val cardView = inflater.inflate(R.layout.m_view_extra_settings_card, null)
    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    layoutParams.setMargins(
            resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
            resources.getDimension(R.dimen.m_activity_vertical_margin).toInt(),
            resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
            0
    )
    cardView.layoutParams = layoutParams
    return cardView
}

private fun configureTitle(title: String?, cardView: View) {
    // A null title leaves the title view at whatever visibility the layout gives it.
    title ?: return
    val titleView: TextView = cardView.findViewById(R.id.extra_settings_title)!!
    titleView.text = title
    titleView.visibility = View.VISIBLE
}

private fun configureButtons(cardView: View, buttons: Array<SettingsViewButton>, container: ViewGroup, resources: Resources) {
    val cardContainer: ViewGroup = cardView.findViewById(R.id.m_extra_settings_card_view_container)!!
    for (slot in buttons) {
        // Only the first and third components are used, as the label and the URL to open.
        val (title, _, url) = slot

        // The ContextThemeWrapper applies the Maggio_Button style as the button's theme.
        val button = Button(ContextThemeWrapper(container.context, R.style.Maggio_Button))
        button.text = title
        button.setOnClickListener { CommonIntentLauncher.openUrl(url, container.context) }

        // The margins match the card's pattern, with sides and top set and no bottom, so stacked
        // buttons are spaced by their top margins.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(
                resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
                resources.getDimension(R.dimen.m_card_button_vertical_margin).toInt(),
                resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
                0
        )
        button.layoutParams = layoutParams

        cardContainer.addView(button)
    }
}
