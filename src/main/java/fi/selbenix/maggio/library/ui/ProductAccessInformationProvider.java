/*
 * Process-wide cache of the current ProductAccessInformation, backed by default SharedPreferences
 * as JSON. configure must run before any getter or setter, since they all use mPreferences. Each
 * write updates preferences and then clears or replaces the in-memory copy. It also posts a
 * notification to the single registered UpdateListener on the main thread.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public enum ProductAccessInformationProvider {
    INSTANCE;

    private static final String KEY_PREFIX = "fi.selbenix.maggio.library.ui.ProductAccessInformationProvider.";
    private static final String KEY_PRODUCT_ACCESS = KEY_PREFIX + "PRODUCT_ACCESS";

    private SharedPreferences mPreferences;
    private ProductAccessInformation mProductAccessInformation;

    private UpdateListener mUpdateListener;

    /**
     * Only the first call takes effect; contexts passed in later calls are ignored.
     */
    public final void configure(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public final void setUpdateListener(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    /**
     * Lazily parses the stored JSON once and caches the result under the lock. Returns null when
     * nothing is stored, and a stored value that fails validation throws from the constructor.
     */
    public final ProductAccessInformation getProductAccessInformation() {
        synchronized (this) {
            if (mProductAccessInformation != null) {
                return mProductAccessInformation;
            }

            final String savedJson = mPreferences.getString(KEY_PRODUCT_ACCESS, null);
            if (savedJson == null) {
                return null;
            }

            mProductAccessInformation = new ProductAccessInformation(savedJson);
            return mProductAccessInformation;
        }
    }

    /**
     * The string is stored without being parsed. Clearing the cache makes the next get re-read and
     * validate it, so malformed JSON surfaces only then.
     */
    public final void setProductAccessInformation(String json) {
        if (json != null) {
            mPreferences.edit().putString(KEY_PRODUCT_ACCESS, json).apply();
        } else {
            mPreferences.edit().remove(KEY_PRODUCT_ACCESS).apply();
        }

        synchronized (this) {
            mProductAccessInformation = null;
        }

        postUpdate();
    }

    /**
     * Stores the serialized form and caches the given object directly, so no re-parse is needed.
     */
    public final void setProductAccessInformation(ProductAccessInformation productAccessInformation) {
        final String json = productAccessInformation.getJsonRepresentation();
        mPreferences.edit().putString(KEY_PRODUCT_ACCESS, json).apply();

        synchronized (this) {
            mProductAccessInformation = productAccessInformation;
        }

        postUpdate();
    }

    /**
     * The listener is read only when the posted runnable runs on the main thread, so a listener
     * set or cleared in between decides who is notified.
     */
    private void postUpdate() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mUpdateListener != null) {
                    mUpdateListener.onProductAccessUpdated();
                }
            }
        });
    }

    public interface UpdateListener {
        void onProductAccessUpdated();
    }
}
