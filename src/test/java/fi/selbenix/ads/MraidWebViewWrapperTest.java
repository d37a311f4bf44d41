/*
 * Checks that a didAppear made before the page has loaded is not lost: once the web view client
 * reports the page finished, the last script run on the web view is the visibility call.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wrapper as the news pages make it, with its web view's client.
 */
@RunWith(RobolectricTestRunner.class)
public class MraidWebViewWrapperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void didAppearBeforeTheLoadIsSentAfterTheLoadedEvent() {
        Application app = RuntimeEnvironment.getApplication();
        MraidWebViewWrapper wrapper = new MraidWebViewWrapper(app, temp.getRoot(), new AppdataNetworking(app));
        WebView webView = wrapper.getWebView();

        wrapper.didAppear();
        // Robolectric loads no page, so the client's onPageFinished is called by hand, after
        // didAppear, to give the order under test.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8080/article/");

        // The shadow keeps only the last evaluated script.
        assertEquals("richie.sdk.adBecameVisible()", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
