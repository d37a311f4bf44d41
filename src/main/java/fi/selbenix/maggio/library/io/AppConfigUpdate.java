/*
 * Keeps one shared preferences editor for storing the who-am-i JSON and its etag, plus a weakly
 * held list of listeners that are told when that config changes. configure must run before
 * setAppConfig or setAppConfigWithoutNotifying, which throw otherwise, and
 * cleanAppConfigWithoutNotifying does nothing until then. setAppConfig writes through
 * setAppConfigWithoutNotifying and then calls every listener that is still reachable.
 */
package fi.selbenix.maggio.library.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public enum AppConfigUpdate {

	INSTANCE;

	private SharedPreferences.Editor mEditor;

	/**
	 * Weak references let listeners be garbage collected without unregistering. Cleared entries
	 * stay in the list and are skipped when notifying.
	 */
	private final List<WeakReference<Listener>> mUpdateListeners = new ArrayList<>();

	/**
	 * The editor is kept and reused for later writes and removals rather than committed here.
	 */
	@SuppressLint("CommitPrefEdits")
	public final void configure(Context context) {
		mEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	public final void setAppConfig(String whoAmIString, String etag) {
		Assertions.assertMainThread();
		setAppConfigWithoutNotifying(whoAmIString, etag);
		updateListeners(Listener::onAppConfigUpdated);
	}

	public final void setAppConfigWithoutNotifying(String whoAmIString, String etag) {
		Assertions.assertMainThread();
		Log.debug("" + whoAmIString);

		if (mEditor == null) {
			throw new IllegalStateException("This class has not been configured");
		}

		/* Fix app config for preview builds */
		if (LibraryDeployment.INSTANCE.isPreview()) {
			// In preview builds a non-empty config has server_name and richie_app_id overwritten,
			// and a missing or "null" app id becomes a fixed placeholder. If the string is not
			// valid JSON, the exception is printed and the original string is stored unchanged.
			if (whoAmIString != null && whoAmIString.length() > 0) {
				try {
					JSONObject whoAmI = new JSONObject(whoAmIString);
					whoAmI.put("server_name", AuthorUtils.previewId);
					String richieAppId = AuthorUtils.richieAppId;
					whoAmI.put("richie_app_id", richieAppId == null || "null".equals(richieAppId) ? "fi.selbenix.maggio.missing.richieappid" : richieAppId);
					whoAmIString = whoAmI.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		mEditor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", whoAmIString);
		mEditor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", etag);
		mEditor.apply();
	}

	public final void cleanAppConfigWithoutNotifying() {
		if (mEditor == null) {
			return;
		}

		mEditor.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I");
		mEditor.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG");
		mEditor.apply();
	}

	private void updateListeners(ListenerRunnable runnable) {
		synchronized (mUpdateListeners) {
			// Iterating a copy means a listener that adds another listener during its callback
			// does not disturb the loop. The lock is reentrant for the same thread, so that add
			// does not block.
			for (WeakReference<Listener> ref : new ArrayList<>(mUpdateListeners)) {
				Listener listener = ref.get();
				if (listener != null) {
					runnable.run(listener);
				}
			}
		}
	}

	public final void addUpdateListener(Listener listener) {
		synchronized (mUpdateListeners) {
			mUpdateListeners.add(new WeakReference<>(listener));
		}
	}

	public interface Listener {
		void onAppConfigUpdated();
	}

	interface ListenerRunnable {
		void run(Listener listener);
	}
}
