package fi.selbenix.maggio.reader.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Supplies the pages of a ViewPager as fragments, with each page's own pixel width and the scroll
 * offsets the pager stops at. The ViewPager asks for fragments near the visible pages and hands
 * back those it no longer needs; they are added to and removed from the pager through the given
 * FragmentManager.
 */
public abstract class FragmentStatePagerAdapter {
    private final FragmentManager mFragmentManager;
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private FragmentTransaction mCurTransaction;
    private ViewPager mViewPager;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getPageCount();

    public abstract int getPageWidth(int position);

    public abstract int getPageStopCount();

    public abstract int getPageStopPointOffset(int stopIndex);

    void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getFragment(position);
        if (fragment != null) {
            return fragment;
        }
        fragment = getItem(position);
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragments.set(position, null);
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove((Fragment) object);
    }

    void finishUpdate() {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    /**
     * The fragment shown at this position, or null when it is not instantiated.
     */
    public Fragment getFragment(int position) {
        return position < mFragments.size() ? mFragments.get(position) : null;
    }

    /**
     * One more than the highest position that has been instantiated.
     */
    public int getFragmentCount() {
        return mFragments.size();
    }

    public void notifyScrollStopsChanged() {
        if (mViewPager != null) {
            mViewPager.scrollStopsChanged();
        }
    }

    public void notifyPageWidthChanged(int position) {
        notifyPageWidthsChanged();
    }

    public void notifyPageWidthsChanged() {
        if (mViewPager != null) {
            mViewPager.requestLayout();
        }
    }
}
