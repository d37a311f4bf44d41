/*
 * Turns an analytics event's configured body into UTF-8 bytes according to its output mode. TEXT
 * and JSON templates go through the mustache renderer, with its flag set only for JSON. FORM
 * builds name=value pairs joined by "&" from the body parameters, filling each value either with
 * the mustache renderer or with plain placeholder substitution, as chosen by escape. For any other
 * mode the text stays null, and so does the returned body.
 */
package fi.selbenix.maggio.library.event;

import android.net.Uri;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.regex.Matcher;

class HttpEventBodyRenderer {
    public static byte[] renderEventBody(HttpAnalyticsEvent event, HashMap<String, Object> values, boolean escape) {
        String bodyText = null;

        final HttpAnalyticsEvent.OutputMode outputMode = event.getOutputMode();
        if (outputMode == HttpAnalyticsEvent.OutputMode.TEXT) {
            bodyText = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(event.getBody(), values, false);
        } else if (outputMode == HttpAnalyticsEvent.OutputMode.JSON) {
            bodyText = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(event.getBodyJson(), values, true);
        } else if (outputMode == HttpAnalyticsEvent.OutputMode.FORM) {
            bodyText = renderBody(event, values, escape);
        }

        byte[] body = null;
        if (bodyText != null) {
            body = bodyText.getBytes(Charset.forName("UTF-8"));
        }

        return body;
    }

    private static String renderBody(HttpAnalyticsEvent event, HashMap<String, Object> templateValues, boolean escape) {
        String body = "";

        boolean isEncoded = event.isBodyUrlEncoded();
        boolean firstParam = true;
        // Parameters appear in HashMap key-set order, so the pair order is not fixed: "a" and "b"
        // may come out as "a=2&b=1" or "b=1&a=2".
        for (String valueName : event.getBodyParameters().keySet()) {
            String value = renderValue(event.getBodyParameters(), templateValues, valueName, escape);

            if (isEncoded) {
                // Only the value is percent-encoded; parameter names are written unchanged.
                value = Uri.encode(value);
            }

            String separator = firstParam ? "" : "&";
            body += separator + valueName + "=" + value;
            firstParam = false;
        }

        return body;
    }

    private static String renderValue(HashMap<String, String> bodyParameters, HashMap<String, Object> templateValues, String valueName, boolean escape) {
        String value = bodyParameters.get(valueName);
        if (escape) {
            value = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(value, templateValues, false);
        } else {
            value = renderTemplateValues(value, templateValues);
        }

        return value;
    }

    private static String renderTemplateValues(String urlString, HashMap<String, Object> values) {
        if (urlString == null || values == null) {
            return urlString;
        }

        for (String key : values.keySet()) {
            Object value = values.get(key);
            String stringValue = "";
            if (value != null) {
                stringValue = value.toString();
            }
            // Spaces are allowed inside the braces, so key "user" also fills "{{ user }}".
            // quoteReplacement keeps "$" and "\" in values literal, and a null value becomes an
            // empty string.
            urlString = urlString.replaceAll("\\{\\{[ ]*" + key + "[ ]*\\}\\}", Matcher.quoteReplacement(stringValue));
        }
        // Any placeholder with no matching key is removed: "id={{id}}&x={{missing}}" with id=7
        // becomes "id=7&x=".
        return urlString.replaceAll("\\{\\{.*?\\}\\}", "");
    }
}
