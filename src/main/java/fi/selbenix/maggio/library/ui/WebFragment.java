/*
 * Fragment that shows one web page in a WebViewWrapper and reports its tab position. onCreate
 * reads the arguments set by newInstance. Each onCreateView builds a fresh wrapper and disposes
 * the previous one, and onDestroy disposes the last. matches compares the stored URL against a tab
 * configuration.
 */
package fi.selbenix.maggio.library.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.ads.WebViewWrapper;
import fi.selbenix.ads.WebViewWrapperFactory;
import fi.selbenix.maggio.library.model.TabConfiguration;

public class WebFragment extends Fragment implements ScrollableFragment, TabConfigEquality {
    private static final String KEY_CONTENT_URL = "contenturl";
    private static final String KEY_POSITION = "position";
    private int mPosition;
    private String mContentUrl;
    private WebViewWrapper mWebViewWrapper;

    /**
     * The content URL and position travel in the arguments bundle, so they survive when the system
     * re-creates the fragment.
     */
    public static WebFragment newInstance(String contentUrl, int position) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();

        args.putString(KEY_CONTENT_URL, contentUrl);
        args.putInt(KEY_POSITION, position);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments, so the fragment must be created through newInstance; a plain
        // constructor leaves getArguments null.
        Bundle args = getArguments();
        mContentUrl = args.getString(KEY_CONTENT_URL);
        mPosition = args.getInt(KEY_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView can run again for the same fragment, so the previous wrapper is disposed
        // before a new one replaces it.
        if (mWebViewWrapper != null) {
            mWebViewWrapper.dispose();
        }
        mWebViewWrapper = WebViewWrapperFactory.webViewWrapper(getActivity(), null);

        if (mContentUrl != null) {
            mWebViewWrapper.loadUrl(mContentUrl);
        }

        return mWebViewWrapper.getView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWebViewWrapper != null) {
            mWebViewWrapper.dispose();
            mWebViewWrapper = null;
        }
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean matches(TabConfiguration tabConfiguration) {
        // A fragment with a null URL never matches any tab.
        return mContentUrl != null && mContentUrl.equals(tabConfiguration.contentUrl);
    }

    @Override
    public void resetScroll() {
        // Does nothing before the first view exists or after onDestroy has cleared the wrapper.
        if (mWebViewWrapper != null) {
            mWebViewWrapper.getView().scrollTo(0, 0);
        }
    }
}
