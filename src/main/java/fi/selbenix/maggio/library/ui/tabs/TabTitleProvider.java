package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

/**
 * Gives a tab navigator the title, view and group of each tab.
 */
public interface TabTitleProvider {
    String getTitle(int position);

    View getTitleView(int position);

    TabGroup getTabGroup(int position);

    int getCount();
}
