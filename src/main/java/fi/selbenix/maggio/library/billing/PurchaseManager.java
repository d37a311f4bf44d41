/*
 * Drives in-app billing for one Activity through a BillingServiceConnector and reports each stage
 * to an Events implementation. The constructor gives the connector a callback that requests
 * details for the single and bundle identifiers and for the subscription identifiers, then tells
 * the optional Listener the manager is ready. A purchase starts in purchase(), and its outcome
 * comes back through processActivityResult, which on success refetches all owned purchases.
 * restorePurchases reuses that same fetch, while the Dist variants deliver raw purchase JSON
 * strings instead of parsed descriptions. dispose undoes the bind made in the constructor.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.content.Intent;

import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.billing.operations.StartPurchase;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseManager {

    /**
     * Optional callback, run from the connector callback right after both product queries have
     * been requested.
     */
    public interface Listener {
        void onPurchaseManagerInitialized(final PurchaseManager purchaseManager);
    }

    /**
     * Most operations report a start notice, a result and a failure. The methods are called from
     * the result callbacks handed to the connector, so they fire once each operation reports back.
     */
    public interface Events {
        void onSingleProductsUpdating();
        void onSingleProductsReceived(final List<InAppBillingProduct> products);
        void onSingleProductsFailed();

        void onSubscriptionProductsUpdating();
        void onSubscriptionProducts(final ArrayList<InAppBillingProduct> products);
        void onSubscriptionProductsFailed();

        void onDistRestoreStarted();
        void onDistRestore(final String purchaseData);
        void onDistRestoreFailed();

        void onStartPurchase(final InAppBillingProduct product);
        void onPurchaseStarted();
        void onStartPurchaseFailed();

        void onPurchaseProcessedForDist(final String purchaseData);
        void onPurchaseCanceled();
        void onPurchaseProcessingFailed();
        void onPurchaseCompleted(final InAppPurchaseDescriptions descriptions);
        void onPurchaseFailed();

        void onRestoreStarted();
        void onRestoreCompleted(final InAppPurchaseDescriptions descriptions);
        void onRestoreFailed();
    }

    private final Activity mActivity;

    /**
     * Either single identifier may be null, and getSingleIdentifiers leaves null ones out. A null
     * subscription array skips the subscription query entirely.
     */
    private final String mSingleProductIdentifier;
    private final String mBundleProductIdentifier;
    private final String[] mSubscriptionProductIdentifiers;

    /**
     * Created and bound in the constructor; every public operation goes through it.
     */
    private final BillingServiceConnector mBillingServiceConnector;

    private final Events mEvents;

    /**
     * Same as the full constructor with no Listener.
     */
    public PurchaseManager(final Activity activity,
                           final String singleProductIdentifier,
                           final String bundleProductIdentifier,
                           final String[] subscriptionProductIdentifiers,
                           final Events events) {
        this(activity, singleProductIdentifier, bundleProductIdentifier, subscriptionProductIdentifiers, events, null);
    }

    public PurchaseManager(final Activity activity,
                           final String singleProductIdentifier,
                           final String bundleProductIdentifier,
                           final String[] subscriptionProductIdentifiers,
                           final Events events,
                           final Listener listener) {
        mActivity = activity;

        mSingleProductIdentifier = singleProductIdentifier;
        mBundleProductIdentifier = bundleProductIdentifier;
        mSubscriptionProductIdentifiers = subscriptionProductIdentifiers;

        mEvents = events;

        // The lambda calls through this captured reference. When the connector invokes it, both
        // product lists are requested, then the Listener, if one was given, is told.
        PurchaseManager manager = this;
        mBillingServiceConnector = new BillingServiceConnector(() -> {
            manager.updateSingleProducts();
            manager.updateSubscriptionProducts();

            if (listener != null) {
                listener.onPurchaseManagerInitialized(manager);
            }
        });
        // Binding happens during construction, so dispose must later be given an activity to
        // unbind with.
        mBillingServiceConnector.bind(activity);
    }

    /**
     * Pairs with the bind in the constructor.
     */
    public void dispose(final Activity activity) {
        mBillingServiceConnector.unbind(activity);
    }

    //region Update products
    private void updateSingleProducts() {
        // Example: single "a" with a null bundle gives ["a"]. If both are null the list is empty,
        // and then no event fires and nothing is queried.
        final ArrayList<String> singleIdentifiers = getSingleIdentifiers();
        if (singleIdentifiers.size() > 0) {
            mEvents.onSingleProductsUpdating();

            // Queried as type "inapp". The success callback marks bundle items before handing the
            // list on.
            mBillingServiceConnector.updateProductDetails(mActivity, "inapp", singleIdentifiers, new ProductDetails.UpdateProductsResult() {
                @Override
                public void productsUpdated(final ArrayList<InAppBillingProduct> products) {
                    for (final InAppBillingProduct product : products) {
                        // Compares against the bundle identifier. When that identifier is null,
                        // equals returns false and no product is flagged.
                        if (product.identifier.equals(mBundleProductIdentifier)) {
                            product.setIsBundleProduct(true);
                        }
                    }

                    mEvents.onSingleProductsReceived(products);
                }

                @Override
                public void productUpdateFailed() {
                    Log.error("Couldn't get info for product.");
                    mEvents.onSingleProductsFailed();
                }
            });
        }
    }

    private ArrayList<String> getSingleIdentifiers() {
        ArrayList<String> identifiers = new ArrayList<>();
        if (mSingleProductIdentifier != null) {
            identifiers.add(mSingleProductIdentifier);
        }
        if (mBundleProductIdentifier != null) {
            identifiers.add(mBundleProductIdentifier);
        }
        return identifiers;
    }

    private void updateSubscriptionProducts() {
        if (mSubscriptionProductIdentifiers != null) {
            mEvents.onSubscriptionProductsUpdating();

            // Copied into an ArrayList because the connector takes one. An empty array still fires
            // the updating event and sends an empty query.
            ArrayList<String> listIds = new ArrayList<>(Arrays.asList(mSubscriptionProductIdentifiers));
            mBillingServiceConnector.updateProductDetails(mActivity, "subs", listIds, new ProductDetails.UpdateProductsResult() {
                @Override
                public void productsUpdated(final ArrayList<InAppBillingProduct> products) {
                    mEvents.onSubscriptionProducts(products);
                }

                @Override
                public void productUpdateFailed() {
                    Log.error("Couldn't get info for subscription products.");
                    mEvents.onSubscriptionProductsFailed();
                }
            });
        }
    }
    //endregion

    //region Buying
    public void restoreForDist() {
        // The started event fires before the request, so a receiver sees it even when the restore
        // then fails.
        mEvents.onDistRestoreStarted();

        mBillingServiceConnector.restorePurchasesForDist(mActivity, new RestorePurchases.RestorePurchasesResult() {
            @Override
            public void restoredSuccessfully(final String purchaseData) {
                mEvents.onDistRestore(purchaseData);
            }

            @Override
            public void restoreFailed() {
                mEvents.onDistRestoreFailed();
            }
        });
    }

    /**
     * Uses the product's own type and identifier. Success here only means the buy flow was
     * launched; the final outcome arrives through processActivityResult.
     */
    public void purchase(final InAppBillingProduct product) {
        mEvents.onStartPurchase(product);

        mBillingServiceConnector.startPurchase(mActivity, product.type, product.identifier, new StartPurchase.StartPurchaseResult() {
            @Override
            public void purchaseStarted() {
                Log.debug(product.identifier);
                mEvents.onPurchaseStarted();
            }

            @Override
            public void startPurchaseFailed() {
                Log.error("");
                mEvents.onStartPurchaseFailed();
            }
        });
    }
    //endregion

    //region Process results
    public void processPurchaseForDist(final int requestCode, final Intent data) {
        // Unlike the other operations, no start event fires here. A cancel only logs, so
        // onPurchaseCanceled is never reached from this path.
        mBillingServiceConnector.processPurchaseForDist(requestCode, data, new DistProcessPurchaseResult() {
            @Override
            public void purchaseProcessedForDist(final String purchaseData) {
                mEvents.onPurchaseProcessedForDist(purchaseData);
            }

            @Override
            public void purchaseCanceled() {
                Log.debug("Purchase canceled.");
            }

            @Override
            public void purchaseProcessingFailed() {
                mEvents.onPurchaseProcessingFailed();
            }
        });
    }

    /**
     * Returns false for any request code other than 5124 so the caller can route the result
     * elsewhere. Once the code matches it returns true whatever the outcome, which is delivered
     * through Events instead.
     */
    public boolean processActivityResult(final int requestCode, final Intent data) {
        // 5124 is the request code used when starting the buy flow
        if (requestCode != 5124) {
            return false;
        }

        // An already-owned item counts as success. Both cases refetch every owned purchase, so
        // onPurchaseCompleted gets the full set rather than just the new item. Any result other
        // than these and CANCELED becomes onPurchaseFailed.
        switch (ProcessPurchase.preCheckPurchaseResult(data)) {
            case OK:
            case ITEM_ALREADY_OWNED:
                fetchAllPurchases(new FetchAllPurchasesResult() {
                    @Override
                    public void fetchedSuccessfully(final InAppPurchaseDescriptions descriptions) {
                        mEvents.onPurchaseCompleted(descriptions);
                    }

                    @Override
                    public void fetchFailed() {
                        mEvents.onPurchaseFailed();
                    }
                });
                break;

            case CANCELED:
                mEvents.onPurchaseCanceled();
                break;

            default:
                mEvents.onPurchaseFailed();
                break;
        }

        return true;
    }
    //endregion

    //region purchase
    public void restorePurchases() {
        // Fetch all purchases
        mEvents.onRestoreStarted();
        // Same fetch as after a purchase, but reported through the restore events.
        fetchAllPurchases(new FetchAllPurchasesResult() {
            @Override
            public void fetchedSuccessfully(final InAppPurchaseDescriptions descriptions) {
                mEvents.onRestoreCompleted(descriptions);
            }

            @Override
            public void fetchFailed() {
                mEvents.onRestoreFailed();
            }
        });
    }

    /**
     * Shared by the purchase-completion and restore paths, so both read owned purchases the same
     * way.
     */
    private void fetchAllPurchases(final FetchAllPurchasesResult listener) {
        mBillingServiceConnector.fetchAllPurchases(mActivity, listener);
    }
    //endregion
}
