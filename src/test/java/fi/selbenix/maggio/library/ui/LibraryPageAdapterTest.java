package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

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
        LocaleContextHolder.INSTANCE.configure(activity, null);
        LibraryPageAdapter adapter = new LibraryPageAdapter(LocaleContextHolder.INSTANCE.getLocaleContext(), activity.getSupportFragmentManager(),
                activity, null, resetPages -> { }, false, null);
        TabConfiguration morning = new TabConfiguration();
        morning.name = "Morning";
        morning.productTag = "morning";
        adapter.setTabConfigurations(new TabConfiguration[] {morning});

        assertEquals(2, adapter.getCount());
        assertEquals("Morning", adapter.getPageTitle(0).toString());
        assertTrue(adapter.getItem(0) instanceof ProductsFragment);
        assertTrue(adapter.getItem(1) instanceof SettingsPageFragment);
    }
}
