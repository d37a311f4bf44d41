package fi.selbenix.maggio.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandInService;

import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.util.LocaleContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    /** Records what the product screen is told. */
    private static class Screen implements ViewModel.Events {
        List<ButtonViewModel> buttons;
        final List<String> alerts = new ArrayList<>();
        String restored;

        public void onBusy(boolean value) { }
        public void onNonFatalError(ViewModel.FailureReason reason, String message) { alerts.add(message); }
        public void onFatalError(ViewModel.FailureReason reason, String message) { alerts.add(message); }
        public void onInitialLayout(String title, String issueDescription, String purchasesDescription, List<ButtonViewModel> buttons) { this.buttons = buttons; }
        public void onAlert(ViewModel.FailureReason reason, String message) { alerts.add(message); }
        public void onPurchase(String data) { }
        public void onRestore(String data) { restored = data; }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void storeListsTheIssueRefusesTheBuyAndRestoresNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent bind = new Intent(InAppBillingStandInService.BIND_ACTION).setPackage(InAppBillingStandInService.STORE_PACKAGE);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName(InAppBillingStandInService.STORE_PACKAGE, InAppBillingStandInService.class.getName()),
            InAppBillingStandInService.BINDER);

        Screen screen = new Screen();
        StringProvider strings = new StringProvider(new LocaleContext(activity, Locale.ENGLISH), "", "", "Issue 3", "Issue 3",
            StringProvider.PRODUCT_TYPE_MAGAZINE);
        ViewModel viewModel = new ViewModel(strings, false, screen);
        PurchaseManager manager = new PurchaseManager(activity, "issue_3", null, null, viewModel);
        waitFor(() -> screen.buttons != null);

        ButtonViewModel buy = null;
        for (ButtonViewModel button : screen.buttons) {
            if (button.getType() == ButtonViewModel.TYPE_SINGLE) buy = button;
        }
        assertEquals("issue_3", buy.getProduct().identifier);

        manager.purchase(buy.getProduct());
        waitFor(() -> !screen.alerts.isEmpty());
        assertEquals(strings.getStartPurchaseFailed(), screen.alerts.get(0));

        manager.restoreForDist();
        waitFor(() -> screen.restored != null);
        assertEquals("", screen.restored);
    }
}
