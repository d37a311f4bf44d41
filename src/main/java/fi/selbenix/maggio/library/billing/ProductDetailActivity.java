/*
 * Shows the purchase options for one item: cover, title, descriptions, and buttons to buy, restore
 * or sign in. onCreate reads the launch intent's extras and wraps the display strings in a
 * StringProvider. It builds a ViewModel that reports back through the ViewModel.Events methods
 * below, then gives both to a PurchaseManager. Button clicks call the manager. The manager's
 * outcome returns through onPurchase, onRestore, onBusy and the error callbacks. onPurchase and
 * onRestore finish the activity with RESULT_OK and the purchase details added to the launch
 * intent. onActivityResult sends Play Store purchase results to the manager and closes the screen
 * after a successful sign-in. Analytics events are written at display, dismissal, and each
 * purchase or restore step.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.ui.ActivityHelpers;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.ScaledCoverUrlProvider;
import fi.selbenix.maggio.library.ui.ScaledImageMode;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ProductDetailActivity extends OrientationControlActivity implements ViewModel.Events {

    /**
     * Extras added to the result intent by finish(String, int). KEY_DISPLAY_LOGIN is read from the
     * launch intent and passed to the ViewModel.
     */
    public static final String KEY_PURCHASE_DETAILS = "purchase_details";
    public static final String KEY_PURCHASE_TYPE = "purchase_type";
    public static final String KEY_DISPLAY_LOGIN = "display_login";

    /**
     * Values stored under KEY_PURCHASE_TYPE so the caller can tell a new purchase from a restore.
     */
    public static final int PURCHASE_TYPE_PURCHASE = 0;
    public static final int PURCHASE_TYPE_RESTORE = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ PURCHASE_TYPE_PURCHASE, PURCHASE_TYPE_RESTORE })
    public @interface PurchaseType {}

    public static final int REQUEST_INAPP_BILLING_PURCHASE = 4328;
    public static final int TITLE_TEXT_SIZE_SP = 18;

    /**
     * Resolved once, when the activity is constructed. Every user-visible string on this screen
     * comes from it.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private PurchaseManager mPurchaseManager;
    private UserProfile mUserProfile;
    private View mContainerView;
    private TextView mDescriptionTextView;
    private TextView mPurchasesDescriptionTextView;
    private View mIssueView;
    private FrameLayout mBusyView;
    private View mSignInCardView;
    private View mPurchasesCardView;
    private LinearLayout mPurchasesButtonsContainer;
    private String mCoverURL;
    /**
     * Read from the launch intent. onInitialLayout divides by its width, so the launching intent
     * must supply it.
     */
    private IntSize mCoverSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate. If the activity is already finishing after super.onCreate,
        // the early return below skips all view and purchase setup.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);

        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        setTitle(mLocaleContext.getString(R.string.ui_title_activity_store));
        setContentView(R.layout.m_activity_details);

        // Must be set before createStringProvider and the action bar styling, because both read
        // it.
        mUserProfile = UserProfile.newInstance(this);

        mContainerView = findViewById(R.id.container_view);
        mDescriptionTextView = findViewById(R.id.m_view_detail_description_text);
        mPurchasesDescriptionTextView = findViewById(R.id.m_view_detail_purchases_description_text);
        mBusyView = findViewById(R.id.m_view_detail_busy_view);
        // The busy overlay consumes every touch so the controls behind it can't be used while an
        // operation runs.
        disableTouchesInView(mBusyView);

        mSignInCardView = findViewById(R.id.sign_in_card_view);
        mPurchasesCardView = findViewById(R.id.purchases_card_view);
        mPurchasesButtonsContainer = findViewById(R.id.purchases_layout);
        mIssueView = findViewById(R.id.m_issue_view);

        Intent intent = getIntent();
        // Each extra that is absent comes back as null, or false for displayLogin. They are passed
        // on unchecked.
        boolean displayLogin = intent.getBooleanExtra(KEY_DISPLAY_LOGIN, false);
        String singleProductId = intent.getStringExtra("single_product_id");
        String bundleProduct = intent.getStringExtra("bundle_product");
        String[] subscriptionProductIds = intent.getStringArrayExtra("subscription_product_ids");

        mCoverURL = intent.getStringExtra("cover_image_url");
        mCoverSize = intent.getParcelableExtra("cover_image_size");

        StringProvider stringProvider = createStringProvider();
        ViewModel viewModel = new ViewModel(stringProvider, displayLogin, this);
        // Every view field is assigned above, before the view model and manager exist, so any
        // Events callback finds them set.
        mPurchaseManager = new PurchaseManager(this, singleProductId, bundleProduct, subscriptionProductIds, viewModel);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            // Fails fast when the theme provides no support action bar, because the styling below
            // needs one.
            throw new IllegalStateException("Could not get action bar.");
        }
        ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        colorsConfiguration.setActionBarStyle(actionBar);

        // Window.setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());
        }

        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Purchase Options View Displayed"));
    }

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch(requestCode) {
            // The purchase flow's result. A cancellation is only logged. Any other result code is
            // passed to the manager, but only when data is non-null; a result without data is
            // ignored.
            case BillingServiceConnector.REQUEST_INAPP_BILLING_PURCHASE:
                if(resultCode == RESULT_CANCELED) {
                    LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Purchase Cancelled"));
                }
                else {
                    if (data != null) {
                        mPurchaseManager.processPurchaseForDist(resultCode, data);
                    }
                }
                break;

            // On RESULT_OK, the returned data becomes this activity's result unchanged and the
            // screen closes. Any other result leaves the screen open.
            case 1:
                if( resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPurchaseManager.dispose(this);
        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Purchase Options View Dismissed"));
    }

    @NonNull
    private StringProvider createStringProvider() {
        Intent intent = getIntent();
        // Missing extras reach the StringProvider as null. The product type comes from the user
        // profile, not the intent.
        String description = intent.getStringExtra("description");
        String subscriptionDescription = intent.getStringExtra("purchases_description");
        String singleName = intent.getStringExtra("product_name");
        String name = intent.getStringExtra("name");
        int productType = mUserProfile.getProductsType();
        return new StringProvider(mLocaleContext, description, subscriptionDescription, singleName, name, productType);
    }

    /**
     * Shows the sign-in card, with a title built from the locale and profile and a button labelled
     * by the view model.
     */
    private void configureSignInView(final ButtonViewModel buttonViewModel) {
        mSignInCardView.setVisibility(View.VISIBLE);

        TextView signInTitle = (TextView) mSignInCardView.findViewById(R.id.sign_in_title);
        signInTitle.setText(UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile));

        Button signInButton = (Button) mSignInCardView.findViewById(R.id.sign_in_button);
        signInButton.setText(buttonViewModel.getTitle());

        mUserProfile.getUIConfiguration().getColorsConfiguration().setButtonStyleNormal(signInButton, mUserProfile.getUIConfiguration().getButtonStyle(false));

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });
    }

    /**
     * Called once for each purchase or restore button. Repeated calls just set the same visibility
     * and title again.
     */
    private void configurePurchasesView() {
        mPurchasesCardView.setVisibility(View.VISIBLE);
        TextView purchasesTitle = (TextView) mPurchasesCardView.findViewById(R.id.purchases_title);
        purchasesTitle.setText(mLocaleContext.getString(R.string.ui_purchases_card_title));
    }

    private void startSignIn() {
        // Passes on the launch intent's data URI, with the flag that keeps the current page, to
        // the sign-in screen.
        Uri uri = getIntent().getData();
        Bundle extras = new Bundle();
        extras.putBoolean("keep_current_page", true);
        ActivityHelpers.startSignInForResult(this, uri, extras);
    }

    /**
     * Starts a restore through the manager and logs that it began. Completion arrives in onRestore
     * or an error callback.
     */
    private void addRestoreButton(ButtonViewModel buttonViewModel) {
        Button button = addPurchasesButton();
        button.setText(buttonViewModel.getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPurchaseManager.restoreForDist();
                LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Restore Began"));
            }
        });
    }

    private void addPurchaseButton(final ButtonViewModel buttonViewModel) {
        Button button = addPurchasesButton();
        button.setText(buttonViewModel.getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button whose view model has no product does nothing when clicked, and logs no
                // event.
                if (buttonViewModel.getProduct() != null) {
                    mPurchaseManager.purchase(buttonViewModel.getProduct());
                    LibraryAnalytics.INSTANCE.write(LibraryEvent.create("IAP Purchase Began"));
                }
            }
        });
    }

    /**
     * Reuses the launch intent as the result, so the caller gets its own extras back plus the
     * purchase details and type.
     */
    private void finish(String purchaseDetails, @PurchaseType int type) {
        Log.debug(purchaseDetails);
        Intent result = getIntent();
        result.putExtra(ProductDetailActivity.KEY_PURCHASE_DETAILS, purchaseDetails);
        result.putExtra(ProductDetailActivity.KEY_PURCHASE_TYPE, type);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Builds a themed, full-width, centred button with standard margins and inserts it into the
     * purchases container.
     */
    private Button addPurchasesButton() {
        Button button = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                (int) getResources().getDimension(R.dimen.m_button_vertical_spacing),
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                0);
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);

        mUserProfile.getUIConfiguration().getColorsConfiguration().setButtonStyleNormal(button, mUserProfile.getUIConfiguration().getButtonStyle(false));
        // Inserts each new button just before the container's last child, so buttons keep their
        // order and that last child stays at the bottom. If the container is empty, the index is
        // -1 and the button is appended.
        mPurchasesButtonsContainer.addView(button, mPurchasesButtonsContainer.getChildCount() - 1);
        return button;
    }

    private static void disableTouchesInView(View view) {
        // Returning true consumes the event, so nothing under the view receives it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // The neutral button has no listener, so pressing it only dismisses the dialog.
        builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // ViewModel.Events

    @Override
    public void onInitialLayout(String title, String description, String subscriptionDescription, List<ButtonViewModel> buttons) {
        // Called by the view model to build the screen: it loads the cover at a suitable size,
        // shows or hides the title and the two descriptions depending on whether each is null, and
        // adds one card entry per button model.
        ImageView imageView = (ImageView) mIssueView.findViewById(R.id.m_image);
        // Scales the cover to the view's width but never enlarges it. With a 540-pixel view and a
        // 1080×1440 cover, the scale is 0.5 and 540×720 is requested. A 1200-pixel view requests
        // the original size. A zero-width view gives scale 0 and a 0×0 request.
        float widthScale = (float) mIssueView.getWidth() / mCoverSize.width;
        IntSize expectedSize = widthScale >= 1 ? mCoverSize : new IntSize((int) (mCoverSize.width * widthScale),
                (int) (mCoverSize.height * widthScale));
        ScaledImageMode scaledImageMode = ScaledImageMode.FIT;
        String imageURL = ScaledCoverUrlProvider.getScaledCoverUrl(mCoverURL, expectedSize, scaledImageMode);
        ImageLoading.loadImageWithPlaceholders(imageURL, imageView);

        TextView nameView = (TextView) mIssueView.findViewById(R.id.m_name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
        LinearLayout.LayoutParams nameLayoutParams = (LinearLayout.LayoutParams) nameView.getLayoutParams();
        nameLayoutParams.setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                (int) getResources().getDimension(R.dimen.m_button_vertical_spacing),
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                0);

        if (title == null) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(title);
        }

        if (description == null) {
            mDescriptionTextView.setVisibility(View.GONE);
        } else {
            mDescriptionTextView.setVisibility(View.VISIBLE);
            mDescriptionTextView.setText(description);
        }

        if (subscriptionDescription == null) {
            mPurchasesDescriptionTextView.setVisibility(View.GONE);
        } else {
            mPurchasesDescriptionTextView.setVisibility(View.VISIBLE);
            mPurchasesDescriptionTextView.setText(subscriptionDescription);
        }

        // Types 2 and 3 both add a purchase button, 1 adds a restore button, and 0 shows the
        // sign-in card. Any other type is ignored.
        for (ButtonViewModel vm : buttons) {
            switch (vm.getType()) {
                case 2:
                    configurePurchasesView();
                    addPurchaseButton(vm);
                    break;

                case 3:
                    configurePurchasesView();
                    addPurchaseButton(vm);
                    break;

                case 1:
                    configurePurchasesView();
                    addRestoreButton(vm);
                    break;

                case 0:
                    configureSignInView(vm);
                    break;
            }
        }
    }

    @Override
    public void onPurchase(String identifier) {
        // finish only schedules closing, so the analytics write below still runs.
        finish(identifier, PURCHASE_TYPE_PURCHASE);
        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Purchase Successful"));
    }

    @Override
    public void onRestore(String identifier) {
        finish(identifier, PURCHASE_TYPE_RESTORE);
        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Restore Completed"));
    }

    @Override
    public void onBusy(boolean busy) {
        // Hides the content while the busy overlay shows, and the reverse when not busy.
        mContainerView.setVisibility(busy ? View.GONE : View.VISIBLE);
        mBusyView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNonFatalError(ViewModel.FailureReason type, String message) {
        showToast(message);
        logErrorEvent(type);
    }

    @Override
    public void onFatalError(ViewModel.FailureReason type, String message) {
        showToast(message);
        logErrorEvent(type);
        finish();
    }

    @Override
    public void onAlert(ViewModel.FailureReason type, String message) {
        showAlert(message);
        logErrorEvent(type);
    }

    /**
     * Only purchase and restore failures produce analytics events. Other reasons are shown to the
     * user but not logged.
     */
    private static void logErrorEvent(ViewModel.FailureReason type) {
        if (type == ViewModel.FailureReason.PURCHASE) {
            LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Purchase Failed"));
        } else if (type == ViewModel.FailureReason.RESTORE) {
            LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Restore Failed"));
        }
    }
}
