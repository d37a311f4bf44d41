/*
 * String helpers for headers: one collapses multi-valued header fields into single strings, the
 * other strips a string down to tab and printable ASCII.
 */
package fi.selbenix.richiekit;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HeaderUtils {
  /**
   * Values are joined with ", " in list order, so ["gzip", "br"] becomes "gzip, br"; a key with an
   * empty list maps to "".
   */
  public static Map<String, String> getFlattenedHeaderFields(Map<String, List<String>> headerFields) {
    Map<String, String> flattenedHeaderFields = new HashMap<>();
    for (Map.Entry<String, List<String>> headerField : headerFields.entrySet()) {
      StringBuilder headerValueBuilder = new StringBuilder();

      Iterator<String> valueIterator = headerField.getValue().iterator();
      if (valueIterator.hasNext()) {
        headerValueBuilder.append(valueIterator.next());
        while (valueIterator.hasNext()) {
          headerValueBuilder.append(", ");
          headerValueBuilder.append(valueIterator.next());
        }
      }

      flattenedHeaderFields.put(headerField.getKey(), headerValueBuilder.toString());
    }
    return flattenedHeaderFields;
  }

  public static String lossyConvertToAscii(String source) {
    // NFD splits accented letters into a base letter plus combining marks, and the marks fall
    // outside the kept range, so "é" becomes "e" while characters without an ASCII base vanish.
    source = Normalizer.normalize(source, Normalizer.Form.NFD);
    String output = "";
    for (int i = 0; i < source.length(); i++) {
      char c = source.charAt(i);

      // Horizontal Tab => 09
      // Space => 20	Exclamation Mark => 21	Quotation Mark => 22	Number Sign => 23 ...
      // Tilde => 7e	House => 7f

      if ((c == 0x09) || (c > 0x1f && c < 0x7f)) {
        output += c;
      }
    }

    return output;
  }
}
