/*
 * Launches the library three times against the privacy-prompt overlay without ever answering, and
 * finds the prompt fragment on the first two launches but not the third, using the launch and
 * lookup helpers shared from PrivacyConsentTest.
 */
package fi.selbenix.maggio.library.ui;

import static fi.selbenix.maggio.library.ui.PrivacyConsentTest.launchLibrary;
import static fi.selbenix.maggio.library.ui.PrivacyConsentTest.prompt;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.StartedApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With no choice made, the consent prompt of PrivacyConsentTest's config is shown on as many launches as its nag count. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class PrivacyConsentAskCountTest extends StartedApp {
    @Test
    public void promptIsShownAsOftenAsTheNagCount() throws Exception {
        // The same overlay PrivacyConsentTest serves, so the count the asserts below reach is that
        // config's nag count.
        server.overlay = new File("src/test/resources/privacy-prompt/served");
        StartedApp.prepareHost();
        assertNotNull(prompt(launchLibrary()));
        assertNotNull(prompt(launchLibrary()));
        // The third unanswered launch goes past the count of two, so no prompt fragment is found
        // even though no choice was ever stored.
        assertNull(prompt(launchLibrary()));
    }
}
