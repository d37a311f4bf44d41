/*
 * Routes leveled log messages from static calls to Android's logcat under the tag RICHIE, or to
 * standard output when useDefaultJavaLogging is set. Each public method goes through one of two
 * private log overloads, which drop the message when its level number is above the static level.
 * The message then reaches performLog, which prefixes the calling class, method, line and thread
 * and appends any exception's stack trace. Lower numbers are more severe, so with the default WARN
 * only error and warn calls pass.
 */
package fi.selbenix.richiekit;

public class Log
{
	/**
	 * Threshold: a message is kept when its level number is at most this value; e.g. set to INFO
	 * (4), debug calls (5) are dropped while info, warn and error pass.
	 */
	public static int level = Level.WARN;
	/**
	 * When true, lines go to System.out prefixed by the level name instead of to android.util.Log.
	 */
	public static boolean useDefaultJavaLogging = false;

	private static void log(int aLevel, final String aMessage, final Throwable aException)
	{
		String message = aMessage;
		// The placeholder is used only when both are null; with an exception alone the message
		// stays null, so performLog uses the stack trace text as the whole message.
		if( aMessage == null && aException == null )
		{
			message = "(null)";
		}

		if( aLevel > level ) return;

		performLog(aLevel, message, aException);
	}

	private static void performLog(int aLevel, String message, Throwable aException)
	{
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		// The reported frame is fixed at index 5, so its meaning depends on the exact call depth
		// from the public method through log into here; adding or removing a layer between them
		// shifts the reported place.
		StackTraceElement element = ste[5];
		String place = "[" + element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber()
			+ " (" + Thread.currentThread().getName() + ")]";

		if( aException != null )
		{
			String exception;
			try
			{
				// If the Android helper throws a RuntimeException, the exception's toString is
				// used instead of a full stack trace.
				exception = android.util.Log.getStackTraceString(aException);
			}
			catch( RuntimeException e )
			{
				exception = aException.toString();
			}

			if( message == null )
			{
				message = exception;
			}
			else
			{
				message += ", " + exception;
			}
		}

		String logString = place + " " + message;

		if( useDefaultJavaLogging )
		{
			System.out.println(getLevelDescription(aLevel) + " " + logString);
			return;
		}

		// A level outside the five constants writes nothing here, while the stdout branch above
		// would print it as UNKNOWN.
		switch( aLevel )
		{
			case Level.ERROR:
				android.util.Log.e("RICHIE", logString);
				break;
			case Level.WARN:
				android.util.Log.w("RICHIE", logString);
				break;
			case Level.INFO:
				android.util.Log.i("RICHIE", logString);
				break;
			case Level.DEBUG:
				android.util.Log.d("RICHIE", logString);
				break;
			case Level.VERBOSE:
				android.util.Log.v("RICHIE", logString);
				break;
		}
	}

	/**
	 * message() is called only after the level check, so a filtered message is never built; a null
	 * LogMessage is ignored silently rather than logged as a placeholder.
	 */
	private static void log(int aLevel, final LogMessage aMessage)
	{
		if( aMessage == null ) return;
		if( aLevel > level ) return;

		performLog(aLevel, aMessage.message(), null);
	}

	public static void verbose(final String aMessage)
	{
		log(Level.VERBOSE, aMessage, null);
	}

	public static void verbose(final String aFormat, Object... aArgs) {
		if( level > Level.VERBOSE ) return;
		log(Level.VERBOSE, String.format(aFormat, aArgs), null);
	}

	public static void verbose(final LogMessage aMessage)
	{
		log(Level.VERBOSE, aMessage);
	}

	public static void debug(final String aMessage)
	{
		log(Level.DEBUG, aMessage, null);
	}

	/**
	 * Checks the level before String.format, so no formatting work is done for a message that
	 * would be dropped.
	 */
	public static void debug(String aFormat, Object... aArgs) {
		if( !isDebug() ) return;
		log(Level.DEBUG, String.format(aFormat, aArgs), null);
	}

	/**
	 * With no message, the exception's stack trace becomes the whole logged text.
	 */
	public static void debug(final Throwable aException)
	{
		log(Level.DEBUG, null, aException);
	}

	public static void debug(final LogMessage aMessage)
	{
		log(Level.DEBUG, aMessage);
	}

	public static void info(final String aMessage)
	{
		log(Level.INFO, aMessage, null);
	}

	public static void info(String aFormat, Object... aArgs) {
		if( level < Level.INFO ) return;
		log(Level.INFO, String.format(aFormat, aArgs), null);
	}

	public static void info(final LogMessage aMessage)
	{
		log(Level.INFO, aMessage);
	}

	public static void warn(final String aMessage)
	{
		log(Level.WARN, aMessage, null);
	}

	public static void warn(String aFormat, Object... aArgs) {
		if( level < Level.WARN ) return;
		log(Level.WARN, String.format(aFormat, aArgs), null);
	}

	public static void warn(final String aMessage, final Throwable aException)
	{
		log(Level.WARN, aMessage, aException);
	}

	public static void warn(final Throwable aException)
	{
		log(Level.WARN, null, aException);
	}

	public static void warn(final LogMessage aMessage)
	{
		log(Level.WARN, aMessage);
	}

	public static void error(final String aMessage)
	{
		log(Level.ERROR, aMessage, null);
	}

	public static void error(final Throwable aException)
	{
		log(Level.ERROR, null, aException);
	}

	public static void error(final String aMessage, final Throwable aException)
	{
		log(Level.ERROR, aMessage, aException);
	}

	public static void error(final LogMessage aMessage)
	{
		log(Level.ERROR, aMessage);
	}
	
	/**
	 * Also true at VERBOSE, since that number is higher than DEBUG.
	 */
	public static boolean isDebug()
	{
		return level >= Level.DEBUG;
	}

	public static boolean isVerbose()
	{
		return level >= Level.VERBOSE;
	}

	private static String getLevelDescription(int aLevel)
	{
		switch(aLevel)
		{
			case Level.ERROR:
				return "ERROR";
			case Level.WARN:
				return "WARN";
			case Level.INFO:
				return "INFO";
			case Level.DEBUG:
				return "DEBUG";
			case Level.VERBOSE:
				return "VERBOSE";
		}

		return "UNKNOWN";
	}

	/**
	 * A smaller number is more severe; the threshold comparison in log depends on this ordering.
	 */
	public static class Level
	{
		public static final int ERROR = 2;
		public static final int WARN = 3;
		public static final int INFO = 4;
		public static final int DEBUG = 5;
		public static final int VERBOSE = 6;
	}

	/**
	 * Deferred message source, for text that is costly to build and should be skipped when the
	 * level filter drops it.
	 */
	public interface LogMessage
	{
		String message();
	}
}
