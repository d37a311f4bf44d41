package fi.selbenix.maggio.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandInService;

import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.entitlements.IssueAccess;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.richiekit.IntSize;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AppdataServer;

/** The product screen of the started app, for an issue the anonymous user has no access to, with the unpaid store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class ProductDetailActivityTest {
    private static AppdataServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppdataServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static Button button(LinearLayout buttons, String text) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button && ((Button) buttons.getChildAt(i)).getText().toString().contains(text)) {
                return (Button) buttons.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void listsTheIssueRefusesTheBuyAndRestoresNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric grants none of the manifest's permissions by itself, as an installer would.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The GL texture limit a device's EGL driver reports; the host has no EGL.
        MaggioGlobals.CANVAS.MAX_TEXTURE_SIZE = 2048;
        // The store as a device with Play would have it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(InAppBillingStandInService.BIND_ACTION).setPackage(InAppBillingStandInService.STORE_PACKAGE),
            new ComponentName(InAppBillingStandInService.STORE_PACKAGE, InAppBillingStandInService.class.getName()),
            InAppBillingStandInService.BINDER);
        await(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        assertEquals(IssueAccess.NO_ACCESS, MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider().accessToProduct("evening"));

        Intent intent = new Intent(app, ProductDetailActivity.class).putExtra("single_product_id", "evening_issue")
            .putExtra("cover_image_url", sServer.baseUrl() + "issues/0a1b2c3d-0000-4000-8000-000000000003/cover.png")
            .putExtra("cover_image_size", new IntSize(300, 400));
        ProductDetailActivity screen = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        LinearLayout buttons = screen.findViewById(R.id.purchases_layout);
        await(() -> button(buttons, "0.99") != null);

        button(buttons, "0.99").performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.ui_detail_error_purchase), message.getText().toString());
        assertFalse(screen.isFinishing());

        button(buttons, app.getString(R.string.ui_restore_button_title)).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("", shadowOf(screen).getResultIntent().getStringExtra(ProductDetailActivity.KEY_PURCHASE_DETAILS));
    }
}
