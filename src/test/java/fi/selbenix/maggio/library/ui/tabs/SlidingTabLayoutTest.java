/*
 * Checks that SlidingTabLayout, attached to a pager already on its last page, gives that page's
 * tab the selected text style and every other tab the unselected one. The adapter only counts
 * three pages and the title provider hands out prebuilt TextViews, so the test reads the applied
 * colours straight from those views.
 */
package fi.selbenix.maggio.library.ui.tabs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {
    @Test
    public void theTabOfThePagerCurrentPageIsStyledSelected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView[] titles = {new TextView(activity), new TextView(activity), new TextView(activity)};
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // Set before the tabs are attached, so the asserts depend on setViewPager reading the
        // pager's current item, as no page change follows.
        pager.setCurrentItem(2);
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        // Judging by the asserts, the first TextViewStyle (red) is the selected tab's style and
        // the second (gray) the others'.
        tabs.setTheme(new TabNavigatorTheme(Color.WHITE, Color.RED, 2f, Color.WHITE,
                new TextViewStyle(() -> Typeface.DEFAULT, 14f, Color.RED, false),
                new TextViewStyle(() -> Typeface.DEFAULT, 14f, Color.GRAY, false), 0));
        tabs.setTabTitleProvider(new TabTitleProvider() {
            @Override
            public String getTitle(int position) {
                return "Tab " + position;
            }

            @Override
            public View getTitleView(int position) {
                return titles[position];
            }

            @Override
            public TabGroup getTabGroup(int position) {
                return TabGroup.TAB_GROUP_CENTER;
            }

            @Override
            public int getCount() {
                return titles.length;
            }
        });

        tabs.setViewPager(pager);

        // Tab 0 is not the current page and keeps the unselected gray; tab 2 is current and gets
        // red.
        assertEquals(Color.GRAY, titles[0].getCurrentTextColor());
        assertEquals(Color.RED, titles[2].getCurrentTextColor());
    }
}
