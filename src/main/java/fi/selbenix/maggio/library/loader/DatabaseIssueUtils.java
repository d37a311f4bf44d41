/*
 * Filters a list of issues so that issues with one of the given product tags survive only if they
 * were published on the same calendar day as a reference date in a given time zone. All other
 * issues pass through unchanged, and the original order is kept.
 */
package fi.selbenix.maggio.library.loader;

import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.maggio.library.ui.DateFormatProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DatabaseIssueUtils {

    /**
     * filteredTags must not be null, because Arrays.asList needs an array.
     */
    public static List<DatabaseIssue> filterIssuesByTagOrDate(List<DatabaseIssue> issues, String[] filteredTags, String timeZoneId, Date currentDate) {
        List<String> tags = Arrays.asList(filteredTags);

        List<DatabaseIssue> filteredIssues = new ArrayList<>();

        // Both calendars use the same zone so that day boundaries agree: an issue counts as
        // published on the reference day when its year, month and day in that zone match.
        Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        currentCal.setTime(currentDate);

        Calendar publishCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));

        for (DatabaseIssue issue : issues) {
            String productTag = issue.getProductTag();
            if (!tags.contains(productTag)) {
                filteredIssues.add(issue);
            } else {
                Date publishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(issue.getPublishDateString());
                // Issues with a listed tag whose publish date can't be parsed are dropped rather
                // than kept.
                if (publishDate == null) {
                    continue;
                }
                publishCal.setTime(publishDate);
                if (currentCal.get(Calendar.YEAR) == publishCal.get(Calendar.YEAR)
                        && currentCal.get(Calendar.MONTH) == publishCal.get(Calendar.MONTH)
                        && currentCal.get(Calendar.DATE) == publishCal.get(Calendar.DATE)) {
                    filteredIssues.add(issue);
                }
            }
        }
        return filteredIssues;
    }
}
