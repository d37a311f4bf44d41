/*
 * Drives the product screen of a started app whose billing binds to the unpaid store binder. It
 * checks that the anonymous user lacks access to the issue, that tapping its price button shows
 * the purchase error dialog while the screen stays open, and that restore finishes the screen with
 * an empty purchase-details result. Between steps the test polls with StartedApp.idleUntil,
 * because the buttons, the dialog and the finish each arrive only after main-looper work has run.
 */
package fi.selbenix.maggio.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandInService;

import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.entitlements.IssueAccess;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.richiekit.IntSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The product screen of the started app, for an issue the anonymous user has no access to, with the unpaid store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class ProductDetailActivityTest extends StartedApp {
    /**
     * Returns the first direct child of the layout that is a Button whose label contains the given
     * text, or null when none matches. The price and restore buttons are told apart only by label,
     * so when two labels share the text, whichever comes first wins.
     */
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
        Application app = StartedApp.prepareHost();
        // The store as a device with Play would have it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(InAppBillingStandInService.BIND_ACTION).setPackage(InAppBillingStandInService.STORE_PACKAGE),
            new ComponentName(InAppBillingStandInService.STORE_PACKAGE, InAppBillingStandInService.class.getName()),
            InAppBillingStandInService.BINDER);
        // The access check runs only once the app reports AppState.OK, so it reads the
        // entitlements of a fully started app.
        StartedApp.idleUntil(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        assertEquals(IssueAccess.NO_ACCESS, MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider().accessToProduct("evening"));

        // The extras name the single product and its cover image on the test server, with the
        // cover size given as an IntSize of 300 by 400.
        Intent intent = new Intent(app, ProductDetailActivity.class).putExtra("single_product_id", "evening_issue")
            .putExtra("cover_image_url", server.baseUrl() + "issues/0a1b2c3d-0000-4000-8000-000000000003/cover.png")
            .putExtra("cover_image_size", new IntSize(300, 400));
        ProductDetailActivity screen = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        LinearLayout buttons = screen.findViewById(R.id.purchases_layout);
        // The buttons are not present right after setup, so the test polls until one labelled with
        // the price exists before clicking it.
        StartedApp.idleUntil(() -> button(buttons, "0.99") != null);

        button(buttons, "0.99").performClick();
        StartedApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The refused buy shows the generic purchase error as the dialog message, and the screen
        // is not finished.
        assertEquals(app.getString(R.string.ui_detail_error_purchase), message.getText().toString());
        assertFalse(screen.isFinishing());

        button(buttons, app.getString(R.string.ui_restore_button_title)).performClick();
        StartedApp.idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Even with nothing restored the result is RESULT_OK, and KEY_PURCHASE_DETAILS carries an
        // empty string rather than being absent.
        assertEquals("", shadowOf(screen).getResultIntent().getStringExtra(ProductDetailActivity.KEY_PURCHASE_DETAILS));
    }
}
