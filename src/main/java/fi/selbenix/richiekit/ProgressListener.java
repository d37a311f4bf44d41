/*
 * Callback receiving the byte count received so far and the expected total length.
 */
package fi.selbenix.richiekit;

interface ProgressListener
{
	void onProgressUpdate(long aReceivedLength, long aExpectedLength);
}
