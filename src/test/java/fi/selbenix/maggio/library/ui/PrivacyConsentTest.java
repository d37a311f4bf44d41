/*
 * Drives the privacy consent prompt through the started app: a test launches LibraryActivity, lets
 * the main looper run so the prompt fragment is attached, answers it by feeding an app-callback
 * URL to the prompt WebView's client, then checks the stored consent and the analytics paths the
 * test server recorded. The static launch and lookup helpers are package-visible because
 * PrivacyConsentAskCountTest reuses them.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The consent prompt of a config of the test's own (nag count 2) and its choices, in the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class PrivacyConsentTest extends StartedApp {
    /**
     * Runs before each test, so every launch reads the overlay's config with the prompt in it.
     */
    @Before
    public void serveConfigWithPrompt() {
        server.overlay = new File("src/test/resources/privacy-prompt/served");
        StartedApp.prepareHost();
    }

    @Test
    public void disallowIsStoredAndWithdrawsConsentFromTheSettingsPage() throws Exception {
        // Disallow is a made choice, so no further choice is needed and the second launch shows no
        // prompt.
        choose(prompt(launchLibrary()), "disallow");
        assertFalse(PrivacyPolicyConsentHolder.INSTANCE.getPrivacyPolicyConsent().getNeedsConsentChoice());
        LibraryActivity library = launchLibrary();
        assertNull(prompt(library));

        ViewPager pager = library.findViewById(R.id.m_viewpager);
        // The adapter's six pages are waited for so that setCurrentItem(5) lands on a page that
        // exists; index 5 is the last one, which holds the consent button.
        StartedApp.idleUntil(() -> pager.getAdapter().getCount() == 6);
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The button reopens the prompt, found again under the same fragment tag.
        library.findViewById(R.id.change_privacy_policy_consent_button).performClick();
        choose(prompt(library), "allow");
        StartedApp.idleUntil(() -> server.requestedPaths.contains("/analytics/consented/with"));

        library.findViewById(R.id.change_privacy_policy_consent_button).performClick();
        choose(prompt(library), "disallow");
        // Withdrawing after an earlier allow is reported as dismissed/without; the asserts below
        // check that no consented/without request was made and that consent is stored as false.
        StartedApp.idleUntil(() -> server.requestedPaths.contains("/analytics/dismissed/without"));
        assertFalse(server.requestedPaths.contains("/analytics/consented/without"));
        assertFalse(PrivacyPolicyConsentHolder.INSTANCE.getPrivacyPolicyConsent().getHasConsent());
    }

    static LibraryActivity launchLibrary() throws InterruptedException {
        // Builds the activity from the intent StartedApp.launch() returns, then idles the main
        // looper so work posted during setup has run before callers inspect it.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, StartedApp.launch()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return library;
    }

    static Fragment prompt(LibraryActivity library) {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no prompt is showing; idling first lets a pending fragment transaction commit
        // so a prompt just shown is found.
        return library.getSupportFragmentManager().findFragmentByTag("privacy consent");
    }

    /** Follows the page's app-callback link, as the WebView does when it is tapped. */
    private static void choose(Fragment prompt, String choice) {
        WebView page = prompt.getView().findViewById(R.id.m_closeable_webview);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app-callback:///" + choice);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
