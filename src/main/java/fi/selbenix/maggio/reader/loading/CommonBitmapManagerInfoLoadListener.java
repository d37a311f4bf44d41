package fi.selbenix.maggio.reader.loading;

import fi.selbenix.maggio.reader.model.Issue;

/**
 * Told when an issue's common bitmap store info has been loaded, so the native managers of that
 * issue can be created when its rendering begins.
 */
public interface CommonBitmapManagerInfoLoadListener {
    boolean isCommonBitmapManagerLoaded();

    void loadedCommonBitmapManagerInfoForIssue(Issue issue);
}
