package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.JsonParser;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A news-only app config of the test's own (a news tab, no issue tabs) with an entitlements worker: the launch for a
 * user signed in on an earlier run, whose worker refresh succeeds, reaches the library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class NewsOnlyAppLaunchTest extends StartedApp {
    @Test
    public void launchForASignedInUserRefreshesTheWorkerAndReachesTheLibrary() throws Exception {
        server.overlay = new File("src/test/resources/news-only/served");
        Application app = StartedApp.prepareHost();
        // The earlier run's sign-in: the distribution server's token for the user, stored as the sign-in stores it.
        HttpURLConnection authenticate = (HttpURLConnection) new URL(server.baseUrl() + "dist/ostnyland/authenticate/").openConnection();
        authenticate.setRequestProperty("Authorization", "Basic " + Base64.getUrlEncoder().encodeToString(
                "allaccess@example.com:allaccess-password".getBytes(StandardCharsets.UTF_8)));
        UserProfile.newInstance(app).setTokenAuthorization(JsonParser.parseReader(new InputStreamReader(authenticate.getInputStream(),
                StandardCharsets.UTF_8)).getAsJsonObject().get("maggio_bearer_token").getAsString());

        assertEquals(LibraryActivity.class.getName(), StartedApp.launch().getComponent().getClassName());
        EntitlementsWorkerEntitlementsProvider worker = EntitlementsWorkerEntitlementsProviderHolder.INSTANCE.entitlementsWorkerEntitlementsProvider();
        StartedApp.idleUntil(() -> worker.getJwt() != null); // the launch's refresh, answered for the user's token
    }
}
