/*
 * Runs a sign-in screen whose fields and buttons come from a login view configuration in the user
 * profile. It shows one item at a time: at first the sign-in item, and a type-switch button makes
 * another item current and rebuilds the views. Each item's fields go into six fixed text fields by
 * position. Primary actions check those fields, read their values by field name and pass them to
 * LoginViewServiceHelper, whose listener callbacks return to this activity. A sign-in that
 * succeeds, whether from the form, an external authenticator, a web view result or a VIEW intent
 * with credentials, leads to an entitlement refresh. The refresh outcome then decides between
 * finishing with RESULT_OK and showing a connection error.
 */
package fi.selbenix.maggio.library.login.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.entitlements.DistEntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.login.authentication.Authenticators;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.login.model.LoginViewItem.Type;
import fi.selbenix.maggio.library.login.model.LoginViewItemButton;
import fi.selbenix.maggio.library.login.model.LoginViewItemField;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.network.ForgotPasswordResponse;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.login.network.RegistrationResponse;
import fi.selbenix.maggio.library.provider.DistributionServiceProvider;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.maggio.library.util.UiStringMapper;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the helper's authentication, forgot-password and registration listeners so request
 * results come back here, and the access-information listener so the result of an entitlement
 * refresh can close the screen.
 */
public class LoginActivity extends OrientationControlActivity
        implements
          IssueAccessInformationProvider.Listener,
          LoginViewServiceHelper.AuthenticationListener,
          LoginViewServiceHelper.ForgotPasswordListener,
          LoginViewServiceHelper.RegistrationListener {
    
    public static final int REQUEST_SIGN_IN = 1;

    /**
     * Action ids passed to the soft keyboard with setImeActionLabel; the editor-action listener
     * compares incoming ids against these two to decide between moving focus and running the
     * primary action.
     */
    private static final int NEXT = 2524276;
    private static final int DONE = 3473873;
    
    /**
     * Every user-visible string in this activity is read through this locale context rather than
     * straight from resources.
     */
    protected final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private final UiStringMapper mUiStringMapper = UiStringMapper.INSTANCE;

    /**
     * Six edit texts in layout order; field i of the current item's fields is always shown in slot
     * i, and configureFields, validateFields, getFieldValues and getStringFromFieldType all rely
     * on that positional mapping.
     */
    private AppCompatEditText[] mTextFields;
    private TextView mTitleTextView;
    private TextView mProgressTextView;
    private LoginViewConfiguration mLoginViewConfiguration;
    /**
     * Item whose fields and top buttons are on screen; starts as the SIGN_IN item and stays null
     * when the profile has no login view configuration.
     */
    private LoginViewItem mCurrentLoginViewItem;

    private View mLoginFormView;
    private View mProgressView;

    private LinearLayout mTopButtonView;

    private LinearLayout mBottomButtonView;

    private View mGenericInformationContainer;
    private TextView mGenericInformationTitle;
    private TextView mGenericInformation;
    
    protected UserProfile mUserProfile;

    private LoginViewServiceHelper mLoginViewServiceHelper;
    
    /**
     * Kept only so onDestroy can unregister this activity; it stays null until refreshEntitlements
     * has run.
     */
    private DistEntitlementsProvider mDistEntitlementsProvider;
    /**
     * Set when an external authenticator login starts, so the next onActivityResult goes to that
     * authenticator instead of being treated as a web view result.
     */
    private Authenticator mExternalAuthenticator;

    @Override
    public void onCreate(final Bundle instanceState) {
        // Preview deployments skip this restoration check; it is made before super.onCreate with
        // the saved state as given.
        if (!LibraryDeployment.INSTANCE.isPreview()) {
            ActivityRestorationKt.startLaunchActivityIfNeeded(this, instanceState);
        }

        super.onCreate(instanceState);
        setTitle(mLocaleContext.getString(R.string.ui_title_activity_login));
        setContentView(R.layout.m_activity_login);

        // The profile has to exist before setupActionBar, which reads its UI configuration for
        // colors.
        mUserProfile = UserProfile.newInstance(this);

        // Set up the login form.
        setupActionBar();

        // The helper is built from shared singletons; each request made on it later passes this
        // activity as the listener.
        mLoginViewServiceHelper = new LoginViewServiceHelper(AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(), ProductAccessInformationProvider.INSTANCE, DistributionServiceProvider.INSTANCE);

        // The order of these ids fixes the slot indices; a configured field of any name can land
        // in any slot, whatever the id says.
        final AppCompatEditText field1 = (AppCompatEditText) findViewById(R.id.m_email);
        final AppCompatEditText field2 = (AppCompatEditText) findViewById(R.id.m_password);
        final AppCompatEditText field3 = (AppCompatEditText) findViewById(R.id.m_field3);
        final AppCompatEditText field4 = (AppCompatEditText) findViewById(R.id.m_field4);
        final AppCompatEditText field5 = (AppCompatEditText) findViewById(R.id.m_field5);
        final AppCompatEditText field6 = (AppCompatEditText) findViewById(R.id.m_field6);
        mTextFields = new AppCompatEditText[] { field1, field2, field3, field4, field5, field6 };

        mLoginFormView = findViewById(R.id.m_login_form);
        mProgressView = findViewById(R.id.m_login_progress);
        mProgressTextView = (TextView) findViewById(R.id.m_login_progress_text);

        mTitleTextView = (TextView) findViewById(R.id.m_title);

        mTopButtonView = (LinearLayout) findViewById(R.id.m_top_buttons);
        mBottomButtonView = (LinearLayout) findViewById(R.id.m_bottom_buttons);
        
        mGenericInformationContainer = findViewById(R.id.m_generic_information_container);
        mGenericInformationTitle = (TextView) findViewById(R.id.m_generic_information_title);
        mGenericInformation = (TextView) findViewById(R.id.m_generic_information);

        // The configuration may be null, in which case no item is current and configureViews sets
        // only the title.
        mLoginViewConfiguration = mUserProfile.getLoginViewConfiguration(mLocaleContext);

        if (mLoginViewConfiguration != null) {
            mCurrentLoginViewItem = mLoginViewConfiguration.getItem(Type.SIGN_IN);
        }

        // Credentials in the launching intent are handled before the views are configured;
        // configureViews does not touch the progress view, so a refresh started here stays
        // visible.
        checkLoginFromExternalURL(getIntent());
        configureViews();
    }

    @Override
    public void onDestroy() {
        // Unregistering stops entitlement callbacks from reaching the activity after it is
        // destroyed; the null check covers screens where no refresh ever started.
        if (mDistEntitlementsProvider != null) {
            mDistEntitlementsProvider.removeAccessInformationUpdatesListener(this);
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // A new intent delivered to the running activity gets the same credential check as the one
        // it was created with.
        checkLoginFromExternalURL(intent);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any result after an external login started goes to the authenticator, whatever its
        // requestCode; clearing the field sends later results, such as from the web view, down the
        // normal path.
        if (mExternalAuthenticator != null) {
            mExternalAuthenticator.onActivityResult(requestCode, resultCode, data);
            mExternalAuthenticator = null;
            return;
        }
        
        // The result data is acted on only if checkLoginFromExternalURL finds ACTION_VIEW and a
        // URI carrying the expected query parameters.
        if ((resultCode == WebViewActivity.KEY_LOGIN_RESULT_CODE) && (data != null)) {
            checkLoginFromExternalURL(data);
        }
    }

    /**
     * A token takes precedence over username and password. For example, a URI with query
     * token=abc&displayname=Ann sets the user name and token authorization, while
     * username=a&password=b sets basic authorization. A URI with only a username, or no URI at
     * all, changes nothing.
     */
    private void checkLoginFromExternalURL(final Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            
            if (data == null) {
                return;
            }
            
            String token = data.getQueryParameter("token");

            if (token != null) {
                String displayName = data.getQueryParameter("displayname");

                // The display name is optional; a token alone is enough to start the refresh.
                if (displayName != null) {
                    mUserProfile.setUserName(displayName);
                }

                mUserProfile.setTokenAuthorization(token);
                refreshEntitlements();
            } else {
                String username = data.getQueryParameter("username");
                String password = data.getQueryParameter("password");

                // Both parameters must be present before basic authorization is stored and a
                // refresh starts.
                if ((username != null) && (password != null)) {
                    mUserProfile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization(username, password));
                    refreshEntitlements();
                }
            }
        }
    }

    /**
     * Shows progress with sync text and registers for updates before starting the refresh, so the
     * completion callback cannot arrive before the listener is in place. With no provider
     * available, the sync counts as successful and the activity finishes with RESULT_OK at once.
     */
    private void refreshEntitlements() {
        showProgressView(true);
        // Set after showProgressView, because showing the progress view clears this text.
        mProgressTextView.setText(mLocaleContext.getString(R.string.ui_login_issue_sync));
        mDistEntitlementsProvider = DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();

        if (mDistEntitlementsProvider != null) {
            mDistEntitlementsProvider.addAccessInformationUpdatesListener(this);
            mDistEntitlementsProvider.refreshEntitlementsIgnoringExpiry();
        } else {
            onSyncCompleted(true);
        }
    }

    /**
     * Rebuilds title, fields, top buttons, generic information and bottom buttons from the current
     * item; it runs at creation and after every type switch. The title is worked out even when no
     * item is current.
     */
    private void configureViews() {
        final String titleText = UiStringHelper.getSignInFormTitle(mUiStringMapper, mUserProfile, mCurrentLoginViewItem);

        setTextForTextView(titleText, mTitleTextView);

        if (mCurrentLoginViewItem != null) {
            configureFields(mCurrentLoginViewItem.fields);
            configureTopButtons(mCurrentLoginViewItem.buttons, mCurrentLoginViewItem.getType());
        }

        if (mLoginViewConfiguration != null) {
            final String genericInformation = mLoginViewConfiguration.genericInformation;
            // An empty string counts as absent, and the container is then left as the layout has
            // it.
            final boolean hasGenericInformation = ((genericInformation != null) && (genericInformation.length() > 0));

            if (hasGenericInformation) {
                configureGenericInformation(mLoginViewConfiguration.genericInformationTitle, genericInformation);
            }

            // The bottom row lists every configured item except the current one, so after a switch
            // the previous item appears there as a button.
            configureBottomButtons(getOtherItems(mLoginViewConfiguration.items, mCurrentLoginViewItem));
        }
    }

    private void configureGenericInformation(final String textTitle, final String text) {
        mGenericInformationContainer.setVisibility(View.VISIBLE);

        // The title is optional and is made visible only when present; otherwise its visibility
        // stays as laid out.
        if (textTitle != null) {
            mGenericInformationTitle.setVisibility(View.VISIBLE);
            mGenericInformationTitle.setText(textTitle);
        }

        mGenericInformation.setText(text);
    }

    /**
     * A null or empty text hides the view with GONE, so it takes no space instead of leaving a
     * blank line.
     */
    private static void setTextForTextView(final String text, final TextView view) {
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Resets every slot (error cleared, hidden, emptied) and then shows the first fields.length
     * slots. For example, with two fields, slots 0 and 1 are shown and slots 2 to 5 stay hidden
     * and empty. A null slot ends the whole method, including the padding step at the end.
     */
    private void configureFields(final LoginViewItemField[] fields) {
        for (int index = 0; index < mTextFields.length; ++index) {
            AppCompatEditText textfield = mTextFields[index];

            if (textfield == null) {
                return;
            }

            textfield.setError(null);
            textfield.setVisibility(View.GONE);
            textfield.setText("");

            // Uses continue rather than break, so every slot past the configured fields is still
            // reset above.
            if (index >= fields.length) {
                continue;
            }

            LoginViewItemField field = fields[index];

            // inputIndex is the slot that receives focus next. With two fields, index 1 gives
            // inputIndex 2, which is at least 2, so that slot is treated as the last one.
            final int inputIndex = index + 1;
            final boolean isLastField = inputIndex >= fields.length;
            textfield.setOnEditorActionListener(getListenerForTextField(isLastField, inputIndex, mCurrentLoginViewItem));
            textfield.setHint(mUiStringMapper.getResourceString(field.label));
            textfield.setVisibility(View.VISIBLE);

            // The tint is gray while unfocused and the configured accent while focused.
            final ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
            final ColorStateList colorStateList = new ColorStateList(
                    new int[][] {
                        new int[] { -android.R.attr.state_focused }, // unfocused
                        new int[] {  android.R.attr.state_focused }  // focused
                    },
                    new int[] {
                        Color.GRAY,
                        colorsConfiguration.getColorAccent()
                    });

            textfield.setSupportBackgroundTintList(colorStateList);

            setInputTypeForField(textfield, field);
            setActionLabelForField(textfield, isLastField);
        }

        final View paddingView = findViewById(R.id.m_login_buttons_padding_view);

        // The padding view between fields and buttons is shown only when the item has at least one
        // field.
        if (fields.length > 0) {
            paddingView.setVisibility(View.VISIBLE);
        } else {
            paddingView.setVisibility(View.GONE);
        }
    }

    /**
     * The last field offers a Done label and the others Next; the ids given here are the ones the
     * editor listener checks.
     */
    private void setActionLabelForField(AppCompatEditText textfield, boolean isLastField) {
        if (isLastField) {
            textfield.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_done), DONE);
        } else {
            textfield.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_next), NEXT);
        }
    }

    /**
     * Picks the keyboard from the configured field name: password is masked, email and username
     * both get the email-address variation, and any other name gets plain text.
     */
    private static void setInputTypeForField(AppCompatEditText textfield, LoginViewItemField field) {
        switch (field.name) {
            case "password":
                textfield.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case "email":
            case "username":
                textfield.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                textfield.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
                break;
        }
    }

    /**
     * On the last field, DONE or IME_ACTION_UNSPECIFIED runs the primary action for the item
     * captured when the listener was made. On other fields, NEXT moves focus to slot inputIndex.
     * Any other combination returns false, which leaves the event to the default handling.
     */
    private TextView.OnEditorActionListener getListenerForTextField(final boolean isLastField, final int inputIndex, final LoginViewItem loginViewItem) {
        return (textView, id, keyEvent) -> {
            if (isLastField || (id != NEXT)) {
                if (isLastField && ((id == DONE) || (id == EditorInfo.IME_ACTION_UNSPECIFIED))) {
                    attemptPrimaryAction(loginViewItem.getType());
                    return true;
                }

                return false;
            }

            // Stops a next action from the sixth slot, which has no following slot to focus.
            if (inputIndex >= mTextFields.length) {
                return false;
            }

            mTextFields[inputIndex].requestFocus();
            return true;
        };
    }

    /**
     * A button whose type matches the current item runs that item's primary action and is added
     * last; every other button switches the view to its type. If several buttons match, only the
     * last one built is added.
     */
    private void configureTopButtons(final LoginViewItemButton[] buttons, final Type currentViewItemType) {
        mTopButtonView.removeAllViews();
        
        Button positiveButton = null;

        for (LoginViewItemButton button : buttons) {
            String buttonTitle = mUiStringMapper.getResourceString(button.label);
            
            // When the mapper has no string for the label, the raw label is shown as the button
            // text.
            if (buttonTitle == null) {
                buttonTitle = button.label;
            }

            if (button.getType() == currentViewItemType) {
                positiveButton = getButton(buttonTitle, getListenerForActionButton(button.getType()));
            } else {
                final Button viewButton = getButton(buttonTitle, getListenerForTypeButton(button.getType()));
                mTopButtonView.addView(viewButton);
            }
        }

        // Positive button should always be visually on the right side
        if (positiveButton != null) {
            mTopButtonView.addView(positiveButton);
        }
    }

    /**
     * Builds one button per non-current item. The checks run in this order: invalid items are
     * skipped, an external authenticator wins over the item type, then in-app browser, then
     * external browser, and finally a type switch. A header label is added whenever the app config
     * has a non-null external authenticator list.
     */
    private void configureBottomButtons(final ArrayList<LoginViewItem> items) {
        mBottomButtonView.removeAllViews();

        if ((mUserProfile.getAppConfig() != null) && (mUserProfile.getAppConfig().externalAuthenticators != null)) {
            final TextView descriptionLabel = getDescriptionLabel(mLocaleContext.getString(R.string.ui_more_subscriber_options), true);
            mBottomButtonView.addView(descriptionLabel);
        }
        
        for (LoginViewItem item : items) {
            Button button;
            
            // Skipped items still count in items.size() below when the row's visibility is
            // decided.
            if (item.getType() == Type.INVALID) {
                Log.warn("Login button type not supported");
                continue;
            }
            
            if (item.externalAuthenticator != null) {
                final Authenticator authenticator = Authenticators.INSTANCE.getAuthenticator(item.externalAuthenticator);
                
                // Items whose identifier maps to no registered authenticator are logged and get no
                // button.
                if (authenticator == null) {
                    Log.warn("No authenticator found for identifier: " + item.externalAuthenticator);
                    continue;
                }
                
                button = getButton(item.title, view -> startAuthenticatorLogin(authenticator),
                                            item.hasCustomButtonColors(),
                                            item.getButtonTextColor(),
                                            item.getButtonBackgroundColor());
            } else if (item.getType() == Type.IN_APP_BROWSER) {
                button = getButton(item.title, view -> openWebViewActivity(item.url, item.title));
            } else if (item.getType() == Type.EXTERNAL_BROWSER) {
                button = getButton(item.title, view -> CommonIntentLauncher.openUrl(item.url, this));
            } else {
                // A resource id of -1 means the configured title is used instead of a localized
                // string.
                String buttonTitle = (item.getResourceId() == -1) ? item.title : mLocaleContext.getString(item.getResourceId());
                button = getButton(buttonTitle, getListenerForTypeButton(item.getType()));
            }

            // The description label is added before its button, so it appears above it.
            if (item.description != null) {
                final TextView descriptionLabel = getDescriptionLabel(item.description, false);
                mBottomButtonView.addView(descriptionLabel);
            }

            mBottomButtonView.addView(button);
        }
        
        if (items.size() == 0) {
            mBottomButtonView.setVisibility(View.GONE);
        } else {
            mBottomButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the web view for a result under its login request code; any data it returns is checked
     * in onActivityResult.
     */
    private void openWebViewActivity(String url, String title) {
        final Intent intent = WebViewActivity.intent(this, url, title);
        startActivityForResult(intent, WebViewActivity.KEY_LOGIN_REQUEST_CODE);
    }

    /**
     * The authenticator is stored before its login starts, so its activity result can be forwarded
     * to it. On success the token goes to the helper for authentication. On error, an alert
     * appears only when an exception is given, so a cancellation without one closes quietly.
     */
    private void startAuthenticatorLogin(final Authenticator authenticator) {
        mExternalAuthenticator = authenticator;
        authenticator.startLogin(this, new Authenticator.ResultListener() {
                @Override
                public void onSuccess(final String token) {
                    Log.debug("");
                    performAuthenticationRequest(token, authenticator);
                }

                @Override
                public void onError(final boolean cancelled, final Exception exception) {
                    Log.debug("cancelled: " + cancelled);

                    if (exception != null) {
                        Log.warn(exception);
                        showExceptionAsAlert(mLocaleContext.getString(R.string.ui_login_failed_try_again),
                                             exception);
                    }
                }
            });
    }

    /**
     * Header labels are bold at 16sp and item descriptions normal at 14sp; left, right and bottom
     * margins all use the button horizontal margin, with no top margin.
     */
    private TextView getDescriptionLabel(final String labelText, final boolean bigText) {
        TextView view = new TextView(this);
        view.setText(labelText);
        view.setTypeface(Typeface.SANS_SERIF, bigText ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, bigText ? 16.0f : 14.0f);
        view.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) (getResources().getDimension(R.dimen.m_button_horizontal_margin)), 0, (int) (getResources().getDimension(R.dimen.m_button_horizontal_margin)), (int) (getResources().getDimension(R.dimen.m_button_horizontal_margin)));
        view.setLayoutParams(params);

        return view;
    }

    /**
     * Uses the configured normal button style; the zero colors are ignored because hasCustomColors
     * is false.
     */
    private Button getButton(final String buttonTitle, final View.OnClickListener listener) {
        return getButton(buttonTitle, listener, false, 0, 0);
    }

    /**
     * Each button gets the button theme, either custom text and background colors or the normal
     * style, and a layout weight of 1 so the buttons share the container's space equally.
     */
    private Button getButton(final String buttonTitle, final View.OnClickListener listener,
                             boolean hasCustomColors, int customTextColor, int customBackgroundColor) {
        final Button button = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));
        final ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        final UiConfiguration uiConfiguration = mUserProfile.getUIConfiguration();

        if (hasCustomColors) {
            colorsConfiguration.setButtonStyle(button, uiConfiguration.getButtonStyle(false), customTextColor, customBackgroundColor);
        } else {
            colorsConfiguration.setButtonStyleNormal(button, uiConfiguration.getButtonStyle(false));
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        params.setMargins((int) (getResources().getDimension(R.dimen.m_button_horizontal_margin)), 0, (int) (getResources().getDimension(R.dimen.m_button_horizontal_margin)), (int) (getResources().getDimension(R.dimen.m_button_horizontal_margin)));
        button.setLayoutParams(params);

        button.setText(buttonTitle);
        button.setOnClickListener(listener);

        return button;
    }

    /**
     * Compares by reference, so only the exact object held as current is left out; a null current
     * item leaves out nothing.
     */
    private static ArrayList<LoginViewItem> getOtherItems(final LoginViewItem[] items, final LoginViewItem currentItem) {
        ArrayList<LoginViewItem> retval = new ArrayList<>();

        for (final LoginViewItem item : items) {
            if (item == currentItem) {
                continue;
            }

            retval.add(item);
        }

        return retval;
    }

    private View.OnClickListener getListenerForActionButton(final Type type) {
        return (final View view) -> attemptPrimaryAction(type);
    }

    /**
     * Any type other than these three does nothing.
     */
    private void attemptPrimaryAction(final Type type) {
        if (type == Type.REGISTER) {
            attemptRegister();
        } else if (type == Type.FORGOT_PASSWORD) {
            attemptForgotPassword();
        } else if (type == Type.SIGN_IN) {
            attemptLogin();
        }
    }

    private View.OnClickListener getListenerForTypeButton(final Type type) {
        return getListenerForTypeSwitchButton(type);
    }

    /**
     * The listener makes whatever getItem returns for the type the current item, then rebuilds all
     * views from it; without a configuration it only rebuilds.
     */
    private View.OnClickListener getListenerForTypeSwitchButton(final Type type) {
        return (final View view) -> {
            Log.debug("Type: " + type);

            if (mLoginViewConfiguration != null) {
                mCurrentLoginViewItem = mLoginViewConfiguration.getItem(type);
            }

            configureViews();
        };
    }

    /**
     * Throws when the theme provides no action bar. The status bar color is set only on Lollipop
     * and later, where setStatusBarColor exists.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        }

        final ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        colorsConfiguration.setActionBarStyle(actionBar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * A username field is preferred, with email as the fallback, and the result is trimmed while
     * the password is sent as typed. For example, fields email and password with " a@b " give
     * username "a@b".
     */
    private void attemptLogin() {
        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        String username = getStringFromFieldType("username", mCurrentLoginViewItem);

        String email = getStringFromFieldType("email", mCurrentLoginViewItem);
        String password = getStringFromFieldType("password", mCurrentLoginViewItem);

        username = username != null ? username : email;
        username = username != null ? username.trim() : null;

        performLogin(username, password);
    }

    private void performLogin(final String username, final String password) {
        performAuthenticationRequest(username, password);
    }

    /**
     * Success finishes with RESULT_OK; failure brings the form back and shows a connection error
     * with no details.
     */
    private void onSyncCompleted(final boolean success) {
        if (success) {
            finishWithOkResult();
        } else {
            showProgressView(false);

            // sync failure
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_connection_error), null);
        }
    }

    /**
     * Returns the launching intent as the result data.
     */
    protected void finishWithOkResult() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Shows progress first; the outcome arrives in onAuthenticationFinished.
     */
    protected void performAuthenticationRequest(final String username, final String password) {
        showProgressView(true);
        mLoginViewServiceHelper.performAuthenticationRequest(username, password, mUserProfile, this);
    }

    /**
     * A token overload that differs from the protected one only by its Authenticator parameter;
     * both report to onAuthenticationFinished.
     */
    private void performAuthenticationRequest(final String token, final Authenticator authenticator) {
        showProgressView(true);
        mLoginViewServiceHelper.performAuthenticationRequest(token, authenticator, mUserProfile, this);
    }

    /**
     * Preview deployments finish straight after success without refreshing entitlements. On
     * failure, a message mapped from the error JSON comes first; without one, UNAUTHORIZED gives
     * the incorrect-password text and every other failure gives the connection error.
     */
    @Override
    public void onAuthenticationFinished(final AuthenticationResult authenticationResult) {
        if (authenticationResult.resultType == AuthenticationResult.ResultType.SUCCESS) {
            if (LibraryDeployment.INSTANCE.isPreview()) {
                showProgressView(false);
                finishWithOkResult();
                return;
            }

            refreshEntitlements();
        } else {
            showProgressView(false);

            String error = getErrorMessageFromJson(authenticationResult.errorJson);

            if (error == null) {
                if (authenticationResult.resultType == AuthenticationResult.ResultType.UNAUTHORIZED) {
                    error = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                } else {
                    error = mLocaleContext.getString(R.string.ui_error_connection_error);
                }
            }

            showExceptionAsAlert(error, null);
        }
    }

    /**
     * Reads the "error" key and maps two known codes to localized text. Other codes, a missing key
     * or invalid JSON give null, since getString throws JSONException on a missing key and that is
     * caught. For example, an error of E_INVALID_CREDENTIALS yields the incorrect-password string.
     */
    private String getErrorMessageFromJson(final String errorJson) {
        String errorMessage = null;

        if (errorJson != null) {
            try {
                final JSONObject jsonRoot = new JSONObject(errorJson);
                final String errorCode = jsonRoot.getString("error");

                if ("external_user_not_found".equals(errorCode)) {
                    errorMessage = mLocaleContext.getString(R.string.ui_external_auth_user_not_found);
                } else if ("E_INVALID_CREDENTIALS".equals(errorCode)) {
                    errorMessage = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                }
            } catch (JSONException e) {
                Log.warn(e);
            }
        }

        return errorMessage;
    }

    /**
     * The message becomes the dialog title. Details appear only when the exception has a localized
     * message, prefixed with the error-code label. The neutral button just dismisses the dialog.
     */
    protected void showExceptionAsAlert(final String errorMessage, final Exception exception) {
        String details = null;

        if (exception != null) {
            String exceptionMessage = exception.getLocalizedMessage();

            if (exceptionMessage != null) {
                details = mLocaleContext.getString(R.string.ui_error_code) + ": " + exceptionMessage;
            }
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(errorMessage);
        alertDialogBuilder.setMessage(details);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        // Showing a dialog can throw when the activity's window is no longer valid; that failure
        // is logged instead of escaping.
        try {
            alertDialogBuilder.show();
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Every field must be non-empty; the trimmed email and the item's URL then go to the
     * forgot-password request.
     */
    private void attemptForgotPassword() {
        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        String email = getStringFromFieldType("email", mCurrentLoginViewItem);

        email = (email != null) ? email.trim() : null;

        Assertions.assertTrue(mCurrentLoginViewItem != null);
        performForgotPassword(email, mCurrentLoginViewItem.url);
    }

    private void performForgotPassword(final String email, final String url) {
        showProgressView(true);
        mLoginViewServiceHelper.performForgotPasswordRequest(email, url, this);
    }

    /**
     * A null response means a network error. Success shows the success text as the alert title,
     * and failure shows the server's error text.
     */
    @Override
    public void onForgotPasswordFinished(final ForgotPasswordResponse forgotPasswordResponse) {
        showProgressView(false);

        if (forgotPasswordResponse == null) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_network_error), null);
            return;
        }

        if (forgotPasswordResponse.isSuccess()) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_forgot_email_success), null);
        } else {
            showExceptionAsAlert(forgotPasswordResponse.getError(), null);
        }
    }

    /**
     * Sends every field value keyed by field name, along with the item's URL, to the registration
     * request.
     */
    private void attemptRegister() {
        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        Assertions.assertTrue(mCurrentLoginViewItem != null);
        performRegister(getFieldValues(mCurrentLoginViewItem), mCurrentLoginViewItem.url);
    }

    private void performRegister(final HashMap<String, String> fieldValues, final String url) {
        showProgressView(true);
        mLoginViewServiceHelper.performRegisterUserRequest(fieldValues, url, this);
    }

    /**
     * On success, the returned username and password become basic authorization and the activity
     * finishes at once, with no entitlement refresh as there is after sign-in.
     */
    @Override
    public void onRegistrationFinished(final RegistrationResponse registrationResponse) {
        showProgressView(false);

        if (registrationResponse == null) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_network_error), null);
            return;
        }

        if (registrationResponse.isSuccess()) {
            final String username = registrationResponse.getUsername();
            final String password = registrationResponse.getPassword();
            final String authorization = NetworkUtils.encodeBasicAuthorization(username, password);

            mUserProfile.setBasicAuthorization(authorization);
            finishWithOkResult();
        } else {
            showExceptionAsAlert(registrationResponse.getError(), null);
        }
    }

    /**
     * Maps each configured field name to its slot's trimmed text, by position. A repeated name
     * keeps the later value, because HashMap.put overwrites. More fields than slots gives null.
     */
    private HashMap<String, String> getFieldValues(final LoginViewItem item) {
        final HashMap<String, String> result = new HashMap<>();
        int index = 0;

        for (LoginViewItemField field : item.fields) {
            if (index >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return null;
            }

            final String stringValue = mTextFields[index].getText().toString().trim();
            result.put(field.name, stringValue);
            index++;
        }

        return result;
    }

    /**
     * Returns the untrimmed text of the first field with the given name, or null when the item has
     * none. For example, fields email and password with "username" requested give null.
     */
    private String getStringFromFieldType(final String fieldType, final LoginViewItem item) {
        int index = 0;

        for (LoginViewItemField field : item.fields) {
            if (index >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return null;
            }

            final AppCompatEditText textfield = mTextFields[index];

            if (field.name.equals(fieldType)) {
                return textfield.getText().toString();
            }

            index++;
        }

        return null;
    }

    /**
     * Each configured field must be non-empty; the first empty one gets an error and focus, and
     * checking stops there. An empty password shows the incorrect-password text. A field of only
     * spaces passes, because isEmpty does not trim.
     */
    private boolean validateFields(final LoginViewItem item) {
        int index = 0;

        for (LoginViewItemField field : item.fields) {
            if (index >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return false;
            }

            final AppCompatEditText currentField = mTextFields[index];

            currentField.setError(null);

            String value = currentField.getText().toString();

            if (TextUtils.isEmpty(value)) {
                currentField.setError(field.name.equals("password") ?
                                      mLocaleContext.getString(R.string.ui_error_incorrect_password) :
                                      mLocaleContext.getString(R.string.ui_error_field_required));
                currentField.requestFocus();
                return false;
            }

            index++;
        }

        return true;
    }

    /**
     * Swaps the form and the progress view, setting visibility at once and again when each fade
     * ends. Enabling clears the progress text, so callers set their own text after this call.
     */
    protected void showProgressView(final boolean enabled) {
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                enabled ? 0 : 1).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        mLoginFormView.setVisibility(enabled ? View.GONE : View.VISIBLE);
                    }
                });

        mProgressView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        
        if (enabled) {
            mProgressTextView.setText("");
        }
        
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                enabled ? 1 : 0).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        mProgressView.setVisibility(enabled ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Reports RESULT_CANCELED to the caller when the user backs out.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * A successful entitlement update finishes the screen with RESULT_OK.
     */
    @Override
    public void issueAccessInformationProviderDidUpdateAccessInformation(final IssueAccessInformationProvider provider) {
        onSyncCompleted(true);
    }

    /**
     * A failed update brings the form back and shows a connection error.
     */
    @Override
    public void issueAccessInformationUpdateDidFailWithError(final IssueAccessInformationProvider provider, final Exception exception) {
        onSyncCompleted(false);
    }

}
