package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.List;

/*
 * ViewModel can be used to create a view that handles IAP controls.
 * It receives PurchaseManager events and translates them into view events.
 *
 * IAP controls are built as follows:
 *
 * 1) On create: the sign-in (optional) and restore buttons are created
 * 2) State events: busy state and various error messages are reported
 * 3) Data events: after product information has been received, the purchase buttons
 *      are added and the initial layout is posted
 * 4) Result events: purchase and restore data is passed on for distribution specific handling
 */
public class ViewModel implements PurchaseManager.Events {
    public interface Events {
        /**
         * View model is busy receiving callbacks from IAP subsystem, it's recommended to indicate
         * it to the user by showing progress UI.
         */
        void onBusy(boolean value);

        /**
         * On non-fatal purchase, restore or product information errors. Indicates for example that the
         * other product informaion couldn't be retrieved, but you may still display the control.
         */
        void onNonFatalError(FailureReason reason, String message);

        /**
         * Fatal errors indicate that product information couldn't be retrieved and the
         * initial layout won't be posted.
         */
        void onFatalError(FailureReason reason, String message);

        /**
         * Initial layout event is emitted once all product information updates have finished, the view model is
         * ready to display inital UI. Listeners typically:
         * 1) Stop any progress display
         * 2) Set basic text properties (title, desctription)
         * 3) Create the buttons
         * 4) Attach click listeners depending on the button type
         */
        void onInitialLayout(String title, String issueDescription, String purchasesDescription, List<ButtonViewModel> buttons);

        /**
         * Purchase alert indicates that the purchase couldn't be started.
         * The app probably wants to display an alert.
         */
        void onAlert(FailureReason reason, String message);

        /**
         * The onPurchase event is sent whenever a purchase has been processed for distribution specific handling.
         */
        void onPurchase(String data);

        /**
         * The onRestore event is sent whenever the distribution specific restore has completed.
         */
        void onRestore(String data);
    }

    public enum FailureReason {
        PURCHASE, RESTORE, PRODUCT_INFO_RETRIEVAL
    }

    /**
     * Sign-in and restore buttons come first. Single and then subscription buttons are appended
     * when the layout is posted. This same list is handed to the listener.
     */
    private final List<ButtonViewModel> mButtons = new ArrayList<>();
    private final StringProvider mStringProvider;
    private final Events mEvents;
    private final boolean mDisplayLogin;

    /**
     * The layout waits until neither update is in flight. A fatal error is never cleared, so once
     * set it blocks the layout for the life of this object.
     */
    private boolean mSubscriptionProductsUpdating;
    private boolean mSingleProductUpdating;
    private boolean mFatalErrorDuringUpdate;
    private List<ButtonViewModel> mSingleButtons;
    private List<ButtonViewModel> mSubscriptionButtons;

    /**
     * Initializes IAP view model with user and presentation data.
     */
    public ViewModel(StringProvider provider, boolean displayLogin, Events events) {
        mStringProvider = provider;
        mEvents = events;
        mDisplayLogin = displayLogin;
        createInitialButtons(mStringProvider, mDisplayLogin);
    }

    /**
     * Creates initial buttons based on provided strings and if login UI should be displayed.
     * Displays sign-in button only if displayLogin is set.
     */
    private void createInitialButtons(StringProvider provider, boolean displayLogin) {
        if (displayLogin) {
            mButtons.add(new ButtonViewModel(provider.getSignInButtonTitle(), null, ButtonViewModel.TYPE_SIGN_IN));
        }
        mButtons.add(new ButtonViewModel(provider.getRestoreButtonTitle(), null, ButtonViewModel.TYPE_RESTORE));
    }

    /**
     * Runs after each update finishes; only the last one to finish posts the layout, and only if
     * no update failed fatally.
     */
    private void checkUpdatingState() {

        if (mFatalErrorDuringUpdate) {
            return;
        }

        if (mSingleProductUpdating || mSubscriptionProductsUpdating) {
            return;
        }

        postInitialLayout();
    }

    /**
     * Must run at most once, since it appends to mButtons, which is never cleared.
     */
    private void postInitialLayout() {

        if (mSingleButtons != null) {
            // Order is fixed: single purchases before subscriptions.
            mButtons.addAll(mSingleButtons);
        }

        if (mSubscriptionButtons != null) {
            mButtons.addAll(mSubscriptionButtons);
        }

        mEvents.onInitialLayout(mStringProvider.getTitle(), mStringProvider.getIssueDrescription(), mStringProvider.getPurchasesDescription(), mButtons);
        // Busy is cleared only after the listener has received the layout.
        mEvents.onBusy(false);
    }

    @Override
    public void onSingleProductsUpdating() {
        mSingleProductUpdating = true;
        // Busy is raised only by the first of the two concurrent updates, so the listener gets a
        // single busy start.
        if (!mSubscriptionProductsUpdating) {
            mEvents.onBusy(true);
        }
    }

    @Override
    public void onSingleProductsReceived(List<InAppBillingProduct> products) {

        // A fresh list replaces any earlier result, so a repeated callback does not accumulate
        // buttons here.
        mSingleButtons = new ArrayList<>();

        // An empty product list is non-fatal when the sign-in button is shown, since the control
        // still offers sign-in; without it, the empty list is treated as a failure.
        if (products.size() > 0) {
            for (InAppBillingProduct p : products) {
                ButtonViewModel model = new ButtonViewModel(mStringProvider.getSinglePurchaseButtonTitle(p), p, ButtonViewModel.TYPE_SINGLE);
                mSingleButtons.add(model);
            }
        } else if (mDisplayLogin) {
            mEvents.onNonFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSingleProductUpdateFailed());
        } else {
            // This sets the fatal flag, so the checkUpdatingState call below returns without
            // posting a layout.
            onSingleProductsFailed(); // it was fatal after all
        }

        mSingleProductUpdating = false;

        checkUpdatingState();
    }

    @Override
    public void onSingleProductsFailed() {
        // Busy is turned off even if the subscription update is still running, and the fatal flag
        // suppresses any later layout.
        mSingleProductUpdating = false;
        mFatalErrorDuringUpdate = true;
        mEvents.onBusy(false);
        mEvents.onFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSingleProductUpdateFailed());
    }

    @Override
    public void onSubscriptionProductsUpdating() {
        mSubscriptionProductsUpdating = true;
        if (!mSingleProductUpdating) {
            mEvents.onBusy(true);
        }
    }

    @Override
    public void onSubscriptionProducts(ArrayList<InAppBillingProduct> products) {

        mSubscriptionButtons = new ArrayList<>();

        if (products.size() > 0) {
            for (InAppBillingProduct p : products) {
                String title = mStringProvider.getSubscriptionProductButtonTitle(p);
                ButtonViewModel model = new ButtonViewModel(title, p, ButtonViewModel.TYPE_SUBSCRIPTION);
                mSubscriptionButtons.add(model);
            }
        } else if (mDisplayLogin) {
            mEvents.onNonFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSubscriptionProductUpdateFailed());
        } else {
            onSubscriptionProductsFailed(); // it was fatal after all
        }

        mSubscriptionProductsUpdating = false;

        checkUpdatingState();
    }

    @Override
    public void onSubscriptionProductsFailed() {
        // Mirrors onSingleProductsFailed: busy off, fatal flag set, and no layout from either
        // update afterwards.
        mSubscriptionProductsUpdating = false;
        mFatalErrorDuringUpdate = true;
        mEvents.onBusy(false);
        mEvents.onFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSubscriptionProductUpdateFailed());
    }

    /**
     * Store-level restore and purchase results are not forwarded; only the distribution-specific
     * callbacks reach the listener.
     */
    @Override
    public void onRestoreStarted() {

    }

    @Override
    public void onRestoreFailed() {

    }

    @Override
    public void onRestoreCompleted(InAppPurchaseDescriptions descriptions) {

    }

    @Override
    public void onDistRestoreStarted() {
        // Cleared by either onDistRestore or onDistRestoreFailed.
        mEvents.onBusy(true);
    }

    @Override
    public void onDistRestore(String restoreData) {
        mEvents.onBusy(false);
        mEvents.onRestore(restoreData);
    }

    @Override
    public void onDistRestoreFailed() {
        mEvents.onBusy(false);
        mEvents.onNonFatalError(FailureReason.RESTORE, mStringProvider.getRestoreFailed());
    }

    @Override
    public void onStartPurchase(InAppBillingProduct product) {
        // Busy covers only starting the purchase flow and is cleared once it has started or failed
        // to start, not when the purchase completes.
        mEvents.onBusy(true);
    }

    @Override
    public void onPurchaseStarted() {
        mEvents.onBusy(false);
    }

    @Override
    public void onStartPurchaseFailed() {
        mEvents.onBusy(false);
        // A purchase start failure goes to onAlert rather than onNonFatalError.
        mEvents.onAlert(FailureReason.PURCHASE, mStringProvider.getStartPurchaseFailed());
    }

    @Override
    public void onPurchaseCanceled() {

    }

    @Override
    public void onPurchaseProcessedForDist(String purchaseData) {
        // Not paired with a busy change; processed purchase data is passed through as is.
        mEvents.onPurchase(purchaseData);
    }

    @Override
    public void onPurchaseCompleted(InAppPurchaseDescriptions descriptions) {

    }

    @Override
    public void onPurchaseFailed() {

    }

    @Override
    public void onPurchaseProcessingFailed() {
        // Processing failures are reported as non-fatal, and the control stays usable.
        mEvents.onNonFatalError(FailureReason.PURCHASE, mStringProvider.getPurchaseProcessingFailed());
    }
}
