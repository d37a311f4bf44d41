package fi.selbenix.maggio.library.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandInService;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.entitlements.IssueAccess;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AppdataServer;

/**
 * An app config with a paywall's subscription product and IAP verify: the subscription that the store holds is
 * verified by the stand-in, and only a token it lists as valid gives access.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class IapVerifiedSubscriptionTest extends StartedApp {
    /** The purchase token of the monthly subscription that the store holds. */
    private static volatile String heldToken;

    /** The store as paid: it holds the monthly subscription; the rest it answers as the unpaid stand-in does. */
    private static final IInAppBillingService.Stub PAID_STORE = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
            return InAppBillingStandInService.BINDER.getSkuDetails(apiVersion, packageName, type, skusBundle);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            return InAppBillingStandInService.BINDER.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
            Bundle result = InAppBillingStandInService.BINDER.getPurchases(apiVersion, packageName, type, continuationToken);
            if (type.equals("subs")) {
                JsonObject purchase = new JsonObject();
                purchase.addProperty("orderId", "GPA.0001");
                purchase.addProperty("packageName", packageName);
                purchase.addProperty("productId", "ostnyland_monthly");
                purchase.addProperty("purchaseToken", heldToken);
                result.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase.toString());
            }
            return result;
        }
    };

    /** The stand-in over a copy of stubs/data whose app config has the paywall and IAP verify. */
    @BeforeClass
    public static void startServer() throws Exception {
        Path data = Files.createTempDirectory("iap-data");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(Paths.get("stubs/data").relativize(file).toString());
                if (!Files.isDirectory(copy)) {
                    Files.copy(file, copy);
                }
            }
        }
        Path appConfig = data.resolve("served/dist/ostnyland/index.json");
        JsonObject config = JsonParser.parseString(Files.readString(appConfig)).getAsJsonObject();
        config.addProperty("iap_verify_url", AppdataServer.BASE_URL_PLACEHOLDER + "iapverify/");
        config.add("paywall", JsonParser.parseString("{\"display_config\": {\"no_news_access_paywall\": {\"title\": \"Subscribe\", \"text\": \"For subscribers\"}},"
            + " \"meter\": {\"free_articles_for_period\": 3, \"calendar_period\": \"month\", \"display_config\": {\"meter_free_articles_text\": {\"other\": \"%d free articles\"}}},"
            + " \"iap_products\": {\"subscription_products\": [{\"kind\": \"subscription\", \"identifier\": \"ostnyland_monthly\", \"autorenewing\": true, \"months\": 1}]}}"));
        Files.writeString(appConfig, config.toString());
        // The paywall's welcome screen, which the library shows from the asset pack.
        byte[] welcome = "<html><body>Subscribe</body></html>".getBytes(StandardCharsets.UTF_8);
        Files.write(data.resolve("served/assets/first-launch-welcome-screen.html"), welcome);
        Path manifest = data.resolve("served/assets/manifest.json");
        JsonObject assets = JsonParser.parseString(Files.readString(manifest)).getAsJsonObject();
        JsonObject welcomeFile = new JsonObject();
        welcomeFile.addProperty("file", "first-launch-welcome-screen.html");
        welcomeFile.addProperty("bytes", welcome.length);
        welcomeFile.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(welcome)));
        welcomeFile.add("encryption", JsonNull.INSTANCE);
        assets.getAsJsonArray("files").add(welcomeFile);
        Files.writeString(manifest, assets.toString());
        server = AppdataServer.startForApp(data.toFile());
    }

    @Test
    public void heldSubscriptionIsVerifiedAndGivesAccessAnUnknownTokenNone() throws Exception {
        Application app = StartedApp.prepareHost();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(InAppBillingStandInService.BIND_ACTION).setPackage(InAppBillingStandInService.STORE_PACKAGE),
            new ComponentName(InAppBillingStandInService.STORE_PACKAGE, InAppBillingStandInService.class.getName()), PAID_STORE);
        heldToken = "unknown-subscription-token";
        // At its start the library restores the paywall's purchases from the store and has them verified.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, StartedApp.launch()).setup().get();
        File verified = new File(app.getFilesDir(), "iap_verify_data.json");
        StartedApp.idleUntil(() -> verified.length() > 0);
        assertEquals(IssueAccess.NO_ACCESS, MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider().accessToEverything());

        // The store's buy flow answers OK, and now holds the subscription that the stand-in lists as valid.
        heldToken = "paid-monthly-subscription-token";
        library.onActivityResult(5124, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        StartedApp.idleUntil(() -> MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider().accessToEverything() == IssueAccess.HAS_ACCESS);
    }
}
