/*
 * Tracks retries for one download. A failure that made no progress counts toward a limit of five
 * tries and waits a doubling, jittered delay. A failure after new bytes arrived retries at once
 * and does not count. The delay is handed back through a Mutable<Float>, in seconds.
 */
package fi.selbenix.richiekit.networking;

import fi.selbenix.richiekit.Mutable;

import java.util.Random;

public class DownloadRetry
{
    private static final int MAX_RETRY_DELAY = 8;
    private static final int MIN_RETRY_DELAY = 2;
    private static final int MAX_TRY_COUNT = 5;

    private int mRetryCount = 0;
    private float mRetryDelayInSeconds = 0;
    private long mPreviousBytesReceived = 0;

    /**
     * Retryable statuses are 0, any 5xx and 429; e.g. 503 has family 5 and gives true, while 404
     * gives false.
     */
    public static boolean isRetryableFailureHTTPStatus(int statusCode)
    {
        int httpStatusCodeFamily = statusCode / 100;
        return statusCode == 0
                || httpStatusCodeFamily == 5
                || statusCode == 429;
    }

    public boolean shouldRetry(Mutable<Float> delayRef)
    {
        // The count rises before the check, so calls one to four return true and the fifth returns
        // false.
        mRetryCount += 1;
        if(mRetryCount >= MAX_TRY_COUNT)
        {
            return false;
        }
        delayRef.setObject(jitteredRetryDelay());
        return true;
    }

    public boolean shouldRetry(long bytesReceived, Mutable<Float> delayRef)
    {

        //Download received more bytes
        if(mPreviousBytesReceived != bytesReceived)
        {
            mPreviousBytesReceived = bytesReceived;
            //Retry immediately without delay
            delayRef.setObject(0.0f);
            return true;
        }
        //Download failed to retrieve any new bytes
        else
        {
            return shouldRetry(delayRef);
        }
    }

    /**
     * The base delay goes 2, 4, 8 and then stays at 8, and up to half of it is added at random;
     * e.g. base 4 with a random value of 0.5 yields 4 + 1 = 5 seconds.
     */
    private Float jitteredRetryDelay()
    {
        if(mRetryDelayInSeconds < MIN_RETRY_DELAY)
        {
            mRetryDelayInSeconds = MIN_RETRY_DELAY;
        }
        else if(mRetryDelayInSeconds >= MAX_RETRY_DELAY)
        {
            mRetryDelayInSeconds = MAX_RETRY_DELAY;
        }
        else
        {
            mRetryDelayInSeconds = mRetryDelayInSeconds * 2;
        }

        Random r = new Random();
        float randomValue = r.nextFloat();
        float randomDelay = 0.5f * mRetryDelayInSeconds * randomValue;
        return mRetryDelayInSeconds + randomDelay;
    }
}
