/*
 * Checked exception for JSON parsing failures, with only package-private constructors.
 */
package fi.selbenix.maggio.reader.model;

public class JSONParsingException extends Exception {
	JSONParsingException(String message) {
		super(message);
	}
	JSONParsingException(String message, Exception e) {
		super(message, e);
	}
}
