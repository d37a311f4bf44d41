/*
 * Builds LibraryPageAdapter directly on a bare FragmentActivity with a locale context and mostly
 * null or false arguments, then drives it through setTabConfigurations. One test checks that a
 * single configured tab is followed by the settings page alone. The other checks getItemPosition
 * for the page made for a tab: the position is unchanged when the same config is set again, and
 * becomes POSITION_NONE once the tab names a different product, which tells the pager to drop and
 * recreate that page.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;

import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPageAdapterTest {
    @Test
    public void withoutMaggioTheTabsAreFollowedBySettingsAlone() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The locale context is configured before the adapter is handed it.
        LocaleContextHolder.INSTANCE.configure(activity, null);
        LibraryPageAdapter adapter = new LibraryPageAdapter(LocaleContextHolder.INSTANCE.getLocaleContext(), activity.getSupportFragmentManager(),
                activity, null, resetPages -> { }, false, null);
        TabConfiguration morning = new TabConfiguration();
        morning.name = "Morning";
        morning.productTag = "morning";
        adapter.setTabConfigurations(new TabConfiguration[] {morning});

        // One tab plus the settings page: two pages.
        assertEquals(2, adapter.getCount());
        assertEquals("Morning", adapter.getPageTitle(0).toString());
        assertTrue(adapter.getItem(0) instanceof ProductsFragment);
        assertTrue(adapter.getItem(1) instanceof SettingsPageFragment);
    }

    @Test
    public void aLatestIssuesPageIsRecreatedWhenItsTabNamesOtherProducts() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LocaleContextHolder.INSTANCE.configure(activity, null);
        LibraryPageAdapter adapter = new LibraryPageAdapter(LocaleContextHolder.INSTANCE.getLocaleContext(), activity.getSupportFragmentManager(),
                activity, null, resetPages -> { }, false, null);
        TabConfiguration morning = new TabConfiguration();
        morning.mainProductTags = new String[] {"morning"};
        adapter.setTabConfigurations(new TabConfiguration[] {morning});
        // The page made for the morning config; its position is queried after each change.
        Fragment page = adapter.getItem(0);

        // The same TabConfiguration object again, so nothing about the tab changed; position 0
        // means the page is kept.
        adapter.setTabConfigurations(new TabConfiguration[] {morning});
        assertEquals(0, adapter.getItemPosition(page));
        TabConfiguration evening = new TabConfiguration();
        evening.mainProductTags = new String[] {"evening"};
        // A new config at the same index naming a different product.
        adapter.setTabConfigurations(new TabConfiguration[] {evening});
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(page));
    }
}
