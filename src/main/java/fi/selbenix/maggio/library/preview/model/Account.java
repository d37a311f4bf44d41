/*
 * Parses the account entries of an authentication response into Account objects, sorted
 * case-insensitively by name. Each entry supplies a name, a server name and an app identifier. The
 * identifier is chosen by variant priority, with a fallback key.
 */
package fi.selbenix.maggio.library.preview.model;

import android.content.Context;
import android.support.annotation.NonNull;

import fi.selbenix.maggio.reader.model.VariantConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Account implements Comparable<Account> {
    public String name;
    public String server;
    public String richieAppId;

    public static List<Account> accountsFrom(
            @NonNull final String rawJSON, final Context context) throws JSONException {
        // Throws JSONException if the text is not a JSON object or lacks the fields read below.
        return accountsFrom(new JSONObject(rawJSON), context);
    }

    public static List<Account> accountsFrom(
            @NonNull final JSONObject json, final Context context) throws JSONException {
        // A missing "accounts" array, or a missing name or server_name in any entry, throws, so
        // one bad entry fails the whole list.
        final JSONArray accountsJSON = json.getJSONArray("accounts");
        final List<Account> accounts = new ArrayList<>(accountsJSON.length());
        for (int i = 0; i < accountsJSON.length(); i++) {
            final Account account = new Account();
            final JSONObject accountJSON = accountsJSON.getJSONObject(i);
            account.name = accountJSON.getString("name");
            account.server = accountJSON.getString("server_name");
            account.richieAppId = getRichieAppIdentifier(accountJSON, context);
            accounts.add(account);
        }
        // Sorted through compareTo, so callers get name order whatever the order in the response.
        Collections.sort(accounts);
        return accounts;
    }

    private static String getRichieAppIdentifier(final JSONObject accountJSON, final Context context)
            throws JSONException {
        String identifier = null;
        if (accountJSON.has("richie_app_ids")) {
            final JSONObject ids = accountJSON.getJSONObject("richie_app_ids");
            // The first variant, in the order VariantConfigurator gives, that has a key in
            // richie_app_ids wins.
            for (final String variant : VariantConfigurator.buildPrioritizedSupportedVariantsList(context)) {
                if (ids.has(variant)) {
                    identifier = ids.getString(variant);
                    break;
                }
            }
        }
        // Falls back to richie_app_id_retina when no variant matched or the value is the literal
        // string "null". That key is then required, and its absence throws.
        if (identifier == null || identifier.equals("null")) {
            identifier = accountJSON.getString("richie_app_id_retina");
        }
        return identifier;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public String toString() {
        // ArrayAdapter shows each row through toString, so the list displays account names.
        return name;
    }

    @Override
    public int compareTo(@NonNull final Account account) {
        // Lowercasing uses Locale.US, so the ordering does not depend on the device locale.
        return name.toLowerCase(Locale.US).compareTo(account.name.toLowerCase(Locale.US));
    }
}
