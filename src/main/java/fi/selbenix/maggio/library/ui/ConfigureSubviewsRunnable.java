/*
 * Defers a settings-page setup call. The constructor captures seven values, and run() passes them
 * in the same order to the static Controller._lambda$configureSubviews$3 method, so the work can
 * be queued and executed later. Two Controller references are stored separately and passed as
 * distinct arguments, so the caller must supply both.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.view.View;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.util.LocaleContext;

public final class ConfigureSubviewsRunnable implements Runnable {
    private final SettingsPageFragment.Controller controller;
    private final Context context;
    private final View view;
    private final LocaleContext localeContext;
    private final SettingsPageFragment.Controller secondController;
    private final UserProfile profile;
    private final SettingsPageInteractor interactor;

    public ConfigureSubviewsRunnable(
            SettingsPageFragment.Controller controller,
            Context context,
            View view,
            LocaleContext localeContext,
            SettingsPageFragment.Controller secondController,
            UserProfile profile,
            SettingsPageInteractor interactor) {
        this.controller = controller;
        this.context = context;
        this.view = view;
        this.localeContext = localeContext;
        this.secondController = secondController;
        this.profile = profile;
        this.interactor = interactor;
    }

    @Override
    public final void run() {
        // Nothing is re-read at this point: the call sees exactly the values that were captured at
        // construction.
        SettingsPageFragment.Controller._lambda$configureSubviews$3(
                controller, context, view, localeContext, secondController, profile, interactor);
    }
}
