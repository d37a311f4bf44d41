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
import com.google.gson.JsonObject;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.entitlements.IssueAccess;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An app config of the test's own (src/test/resources/paywall) with a paywall's subscription product and IAP verify: the subscription that the store holds is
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

    @Test
    public void heldSubscriptionIsVerifiedAndGivesAccessAnUnknownTokenNone() throws Exception {
        server.overlay = new File("src/test/resources/paywall/served");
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
