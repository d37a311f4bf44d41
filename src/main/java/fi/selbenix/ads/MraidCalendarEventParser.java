/*
 * Copies a calendar event described by a JSON object into extras on a calendar Intent.
 * createCalendarEvent sets title, location, description, begin time and end time from separate
 * keys, each in its own try, so a missing or malformed key is only logged and skipped.
 * parseRecurrence turns the optional recurrence object into an iCalendar RRULE string placed in
 * the "rrule" extra. The two date formats are instance fields, so each parser has its own
 * formatter objects.
 */
package fi.selbenix.ads;

import android.content.Intent;
import android.provider.CalendarContract;

import fi.selbenix.richiekit.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class MraidCalendarEventParser {

    /**
     * Parses the start, end and expiry strings; the Z pattern reads the zone offset from the
     * string itself.
     */
    private final SimpleDateFormat BASIC_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private final SimpleDateFormat EXPIRATION_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

    {
        // UNTIL is written in UTC with a trailing Z, so the expiration formatter is pinned to UTC;
        // parsed instants are absolute, so only the formatted text depends on this.
        EXPIRATION_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Index 0 is Sunday, matching WKST=SU; integers 0 to 6 map to these codes.
     */
    private final static String[] DAYS = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    void createCalendarEvent(JSONObject params, Intent calIntent) {
        try {
            // The JSON "description" becomes the event title, and "summary" becomes the event
            // description.
            calIntent.putExtra(CalendarContract.Events.TITLE, params.getString("description"));
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        try {
            calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, params.getString("location"));
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        try {
            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, params.getString("summary"));
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        try {
            String startDateString = params.getString("start");
            Date startDate = BASIC_DATE_FORMAT.parse(startDateString);
            // Begin and end times are stored as epoch milliseconds from Date.getTime.
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        try {
            String endDateString = params.getString("end");
            Date endDate = BASIC_DATE_FORMAT.parse(endDateString);
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        try {
            parseRecurrence(params.getJSONObject("recurrence"), calIntent);
        } catch (Exception e) {
            Log.debug(e.toString());
        }
    }

    private void parseRecurrence(JSONObject recurrence, Intent calIntent) {
        String frequency = null;
        try {
            frequency = recurrence.getString("frequency");
        } catch (Exception e) {
            Log.debug(e.toString());
        }
        // Without a frequency no rule is built, and the intent gets no rrule extra.
        if (frequency == null) {
            Log.warn("No frequency set.");
            return;
        }

        Integer interval = null;
        try {
            interval = recurrence.getInt("interval");
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        Date expiration = null;
        try {
            String expiry = recurrence.getString("expires");
            expiration = BASIC_DATE_FORMAT.parse(expiry);
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        ArrayList<Integer> daysList = null;
        try {
            JSONArray daysArray = recurrence.getJSONArray("daysInWeek");
            // The list is created before the loop, so if a later element is not an integer the
            // days already read are kept; a missing array leaves the list null.
            daysList = new ArrayList<>();
            for (int i = 0; i < daysArray.length(); i++) {
                Integer dayInt = daysArray.getInt(i);
                daysList.add(dayInt);
            }
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        ArrayList<Integer> daysOfMonthList = null;
        try {
            JSONArray daysOfMonthArray = recurrence.getJSONArray("daysInMonth");
            daysOfMonthList = new ArrayList<>();
            for (int i = 0; i < daysOfMonthArray.length(); i++) {
                Integer dayInt = daysOfMonthArray.getInt(i);
                daysOfMonthList.add(dayInt);
            }
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        ArrayList<Integer> daysOfYearList = null;
        try {
            JSONArray daysOfYearArray = recurrence.getJSONArray("daysInYear");
            daysOfYearList = new ArrayList<>();
            for (int i = 0; i < daysOfYearArray.length(); i++) {
                Integer dayInt = daysOfYearArray.getInt(i);
                daysOfYearList.add(dayInt);
            }
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        ArrayList<Integer> monthList = null;
        try {
            JSONArray monthsArray = recurrence.getJSONArray("monthsInYear");
            monthList = new ArrayList<>();
            for (int i = 0; i < monthsArray.length(); i++) {
                Integer monthInt = monthsArray.getInt(i);
                monthList.add(monthInt);
            }
        } catch (Exception e) {
            Log.debug(e.toString());
        }

        // Example: weekly with daysInWeek [1,3], interval 2 and no expiry gives
        // FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE;INTERVAL=2;
        String repeatRule = "";
        if (frequency.equals("daily")) {
            repeatRule += "FREQ=DAILY";
        } else if (frequency.equals("weekly")) {
            repeatRule += "FREQ=WEEKLY";
            if (daysList != null) {
                repeatRule += ";WKST=SU;BYDAY=";
                for (int i = 0; i < daysList.size(); i++) {
                    Integer day = daysList.get(i);
                    String rruleDay = rruleDayForIntegerDay(day);
                    if (rruleDay == null) {
                        Log.warn("Invalid value in days.");
                        // An out-of-range day stops the list at that point and keeps the earlier
                        // days; if the first day is out of range, BYDAY is left empty.
                        break;
                    }
                    if (i > 0) {
                        repeatRule += "," + rruleDay;
                    } else {
                        repeatRule += rruleDay;
                    }
                }
            }
        } else if (frequency.equals("monthly")) {
            repeatRule += "FREQ=MONTHLY";
            if (daysOfMonthList != null) {
                // Day and month numbers are copied as given, without range checks.
                repeatRule += ";BYMONTHDAY=";
                for (int i = 0; i < daysOfMonthList.size(); i++) {
                    Integer day = daysOfMonthList.get(i);
                    if (i > 0) {
                        repeatRule += "," + day.toString();
                    } else {
                        repeatRule += day.toString();
                    }
                }
            }
        } else if (frequency.equals("yearly")) {
            repeatRule += "FREQ=YEARLY";
            if (monthList != null) {
                repeatRule += ";BYMONTH=";
                for (int i = 0; i < monthList.size(); i++) {
                    Integer month = monthList.get(i);
                    if (i > 0) {
                        repeatRule += "," + month.toString();
                    } else {
                        repeatRule += month.toString();
                    }
                }
            }
        } else {
            // An unknown frequency returns before any extra is set.
            Log.warn("Invalid frequency: " + frequency);
            return;
        }
        // Every clause, including the last, ends with a semicolon.
        repeatRule += ";";

        if (interval != null) {
            repeatRule += "INTERVAL=" + interval.toString() + ";";
        }

        if (expiration != null) {
            repeatRule += "UNTIL=" + EXPIRATION_DATE_FORMAT.format(expiration) + ";";
        }

        calIntent.putExtra("rrule", repeatRule);
    }

    /**
     * Returns null for any day outside 0 to 6 rather than throwing, so the caller can log the
     * problem and stop.
     */
    private String rruleDayForIntegerDay(Integer day) {
        if (day >= 0 && day <= 6) {
            return DAYS[day];
        }

        return null;
    }
}
