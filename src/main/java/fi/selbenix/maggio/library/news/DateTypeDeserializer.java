/*
 * A Gson deserializer that turns a JSON string into a Date. It tries RFC 822 style patterns first
 * and a plain ISO 8601 date second, and returns null when no pattern fits.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTypeDeserializer implements JsonDeserializer<Date> {
	@Override
	public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
		String date = element.getAsString();

		Date convertedDate = parseRFC822Date(date);
		convertedDate = convertedDate == null ? parseISO8601DateOnlyDate(date) : convertedDate;

		return convertedDate;
	}

	private Date parseRFC822Date(String date) {
		Date convertedDate;
		if (date.contains(",")) {
			// Longer patterns come first because SimpleDateFormat may stop before the end of the
			// text: tried first, "EEE, d MMM y HH:mm" would accept "Tue, 3 Mar 2015 10:00:30 GMT"
			// and drop the seconds and the zone.
			convertedDate = parse("EEE, d MMM y HH:mm:ss zzz", date);
			convertedDate = convertedDate == null ? parse("EEE, d MMM y HH:mm zzz", date) : convertedDate;
			convertedDate = convertedDate == null ? parse("EEE, d MMM y HH:mm:ss", date) : convertedDate;
			convertedDate = convertedDate == null ? parse("EEE, d MMM y HH:mm", date) : convertedDate;
		} else {
			// Without a comma there is no day name, so the same four patterns are tried without
			// the leading "EEE, ".
			convertedDate = parse("d MMM y HH:mm:ss zzz", date);
			convertedDate = convertedDate == null ? parse("d MMM y HH:mm zzz", date) : convertedDate;
			convertedDate = convertedDate == null ? parse("d MMM y HH:mm:ss", date) : convertedDate;
			convertedDate = convertedDate == null ? parse("d MMM y HH:mm", date) : convertedDate;
		}

		return convertedDate;
	}

	private Date parseISO8601DateOnlyDate(String date) {
		return parse("yyyy-MM-dd", date);
	}

	private Date parse(String format, String dateString) {
		// Locale.US keeps month and day names in English whatever the device locale is. A new
		// formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

		try {
			return sdf.parse(dateString);
		} catch (ParseException ignored) {}

		return null;
	}
}
