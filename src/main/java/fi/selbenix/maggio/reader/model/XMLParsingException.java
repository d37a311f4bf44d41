/*
 * Checked exception for XML parsing failures, with package-private constructors taking a message
 * and an optional cause.
 */
package fi.selbenix.maggio.reader.model;

public class XMLParsingException extends Exception
{

    XMLParsingException( String message )
    {
        super( message );
    }

    XMLParsingException( String message, Throwable exception )
    {
        super( message, exception );
    }

}
