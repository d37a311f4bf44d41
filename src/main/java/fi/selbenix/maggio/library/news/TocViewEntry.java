/*
 * An immutable table-of-contents row holding a title, an indentation level where 0 is the top
 * level, and an optional page number.
 */
package fi.selbenix.maggio.library.news;

public class TocViewEntry {
    private final int mIndentationLevel;
    /**
     * Boxed so that null can mean an entry with no page number.
     */
    private final Integer mPageNumber;
    private final String mTitle;

    TocViewEntry(String title, int indentationLevel, Integer pageNumber) {
        mTitle = title;
        mIndentationLevel = indentationLevel;
        mPageNumber = pageNumber;
    }

    String getTitle() {
        return mTitle;
    }

    int getIndentationLevel() {
        return mIndentationLevel;
    }

    Integer getPageNumber() {
        return mPageNumber;
    }

    @Override
    public String toString() {
        return "TocViewEntry{" +
                "title='" + mTitle + '\'' +
                ", indentationLevel=" + mIndentationLevel +
                ", pageNumber=" + mPageNumber +
                '}';
    }
}
