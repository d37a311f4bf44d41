package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.editorialpicks.EditorialPick;

/**
 * Implemented by the activity hosting a SpringboardFragment.
 */
public interface SpringboardCallbacks {
    void onSpringboardIssueSelected(String tabIdentifier);

    void onSpringboardEditorialPickSelected(EditorialPick editorialPick);
}
