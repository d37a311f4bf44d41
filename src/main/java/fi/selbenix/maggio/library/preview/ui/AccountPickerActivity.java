/*
 * Lets the user pick one of the accounts from an earlier authentication response and switch the
 * app to it. onCreate builds the list from the profile's "preview.authResponse" string and checks
 * the row whose server matches the current app config. Taps go to onListItemClick, which shows the
 * progress bar and passes the account to AuthorUtils.switchSelectedAccount. Its callback either
 * opens LibraryActivity and finishes this activity or shows a toast, and it hides the progress bar
 * in both cases.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.richiekit.Log;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class AccountPickerActivity extends Activity {
    ListView mListView;
    View mProgressBar;

    private AuthorUtils mAuthorUtils;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final UserProfile profile = UserProfile.newInstance(this);
        mAuthorUtils = new AuthorUtils(profile);

        setContentView(R.layout.m_pick_organization_activity);
        final String authResponse = profile.getString("preview.authResponse");
        mListView = findViewById(R.id.m_organizations_list_view);
        if (mListView != null) {
            // AccountAdapter.from never returns null; missing or unparsable data gives an empty
            // list.
            mListView.setAdapter(AccountAdapter.from(this, authResponse));
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            final AppConfig appConfig = profile.getAppConfig();
            int selectedItemPosition = -1;
            if (appConfig != null) {
                // Preselects the account of the loaded config, matched by server name; with no
                // config, nothing is checked.
                selectedItemPosition = findItemPosition(appConfig.serverName);
            }
            if (selectedItemPosition != -1) {
                mListView.setItemChecked(selectedItemPosition, true);
            }
            mListView.setSelection(selectedItemPosition);

            final AccountPickerActivity activity = this;
            mListView.setOnItemClickListener((parent, view, position, id) ->
                    activity.onListItemClick(
                            (AccountAdapter) activity.mListView.getAdapter(), position));
        }
        mProgressBar = findViewById(R.id.m_organizations_progress_bar);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Returns the index of the first account whose server equals serverName exactly. It returns -1
     * when there is no list view, no name, or no match.
     */
    private int findItemPosition(final String serverName) {
        if (mListView == null) {
            return -1;
        }
        if (TextUtils.isEmpty(serverName)) {
            Log.warn("cannot find position, no serverName given");
            return -1;
        }
        final AccountAdapter adapter = (AccountAdapter) mListView.getAdapter();
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final Account account = adapter.getItem(i);
            if (account == null) {
                // make findbugs happy...
                continue;
            }
            if (account.server.equals(serverName)) {
                Log.verbose("found position %d for serverName %s", i, serverName);
                return i;
            }
        }
        Log.warn("could not find position for %s", serverName);
        return -1;
    }

    protected void onListItemClick(final AccountAdapter adapter, final int position) {
        final Account account = adapter.getItem(position);
        if (account == null || mProgressBar == null || mAuthorUtils == null) {
            // make findbugs happy
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        final AccountPickerActivity activity = this;
        // The callback can report success at once when the account's server already matches the
        // loaded config, and LibraryActivity then starts without any reset.
        mAuthorUtils.switchSelectedAccount(this, account, (success) -> {
            if (success) {
                final Intent mainIntent = new Intent(activity, LibraryActivity.class);
                activity.startActivity(mainIntent);
                // Finishing removes the picker, so going back from the library does not return
                // here.
                finish();
            } else {
                Toast.makeText(activity, "Error loading account config.", Toast.LENGTH_SHORT).show();
            }
            // Runs on both outcomes, so after a failed switch the list is usable for another try.
            activity.mProgressBar.setVisibility(View.GONE);
        });
    }

    static class AccountAdapter extends ArrayAdapter<Account> {
        /* Methods */

        AccountAdapter(@NonNull final Context context, @NonNull final List<Account> accounts) {
            // The single-choice row layout shows the checked state set in onCreate.
            super(context, android.R.layout.simple_list_item_single_choice, accounts);
        }

        @NonNull
        public static AccountAdapter from(final Context context, final String rawAuthResponse) {
            // Null or empty input is treated as no accounts rather than as an error.
            if (TextUtils.isEmpty(rawAuthResponse)) {
                Log.warn("no accounts data available");
                return new AccountAdapter(context, Collections.<Account>emptyList());
            } else {
                try {
                    final List<Account> accounts = Account.accountsFrom(rawAuthResponse, context);
                    return new AccountAdapter(context, accounts);
                } catch (final JSONException e) {
                    Log.error("parsing accounts from author response failed", e);
                }
            }

            // Reached only when parsing threw; the error is logged and the picker shows an empty
            // list.
            return new AccountAdapter(context, Collections.<Account>emptyList());
        }
    }
}
