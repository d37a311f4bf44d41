package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.model.TabConfiguration;

/**
 * A tab page that tells its position and whether it shows the given tab configuration.
 */
public interface TabConfigEquality {
    int getPosition();

    boolean matches(TabConfiguration tabConfiguration);
}
