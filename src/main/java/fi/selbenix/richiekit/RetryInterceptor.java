/*
 * Retries a request when no usable response comes back: getResponse turns every exception into
 * null, and a 416 status is also turned into null. For requests tagged with a URLDownload it also
 * resumes, rewriting the Range to the bytes already received. It stops at once when the download
 * is canceled, restarts the count when a 206 attempt made progress, and uses the download's own
 * retry limit when that is non-negative. When every attempt fails it throws an IOException.
 */
package fi.selbenix.richiekit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

class RetryInterceptor implements Interceptor
{
	static final int MAX_RETRY_COUNT = 3;

	@Override
	public Response intercept(Chain aChain) throws IOException
	{
		Request request = aChain.request();
		Response response;
		// With the default 3 the loop makes at most four attempts: retryCount is 1 to 4 after
		// each, and the loop continues only while it is at most 3.
		int defaultMaxRetryCount = MAX_RETRY_COUNT;
		int retryCount = 0;
		Long previousByteCount = null;

		do
		{
			// No wait before the first attempt, nor right after a progress reset sets retryCount
			// to 0.
			if( retryCount > 0 )
			{
				Log.debug("Retry count: " + retryCount);
				int sleepSeconds = getSleepDuration(retryCount);
				try
				{
					Log.debug("Waiting " + sleepSeconds + " seconds.");
					// Waits 1, 3 and 5 seconds before retries 1, 2 and 3. An interrupt is
					// logged, the flag is restored and the retries end.
					Thread.sleep(sleepSeconds * 1000);
				}
				catch( InterruptedException e )
				{
					Log.error(e);
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("retry interrupted");
				}
			}

			++retryCount;

			// On the first attempt this is 0, so doRequest leaves the Range set by RequestFactory
			// unchanged.
			long resumeStart = previousByteCount != null ? previousByteCount : 0;
			response = doRequest(aChain, request, resumeStart);

			boolean returnNull = response == null && request.tag() instanceof URLDownload;
			if( returnNull )
			{
				URLDownload download = (URLDownload)request.tag();

				if( download.isCanceled() ) throw new IOException("download canceled");

				if( download.getDestinationFile() != null )
				{
					// The first failure only records the received total; later failures update it
					// only when the last status was 206 Partial Content.
					if( previousByteCount == null )
					{
						previousByteCount = download.getReceivedTotalLength();
					}
					else if( download.getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL )
					{
						previousByteCount = download.getReceivedTotalLength();
						if( download.getReceivedResponseLength() > 0 )
						{
							retryCount = 0; // progress was made, so the retries start over
						}
					}

					download.resetResponseLengthForResume();
				}

				// A negative per-download limit keeps the default; it is read after each failure,
				// so it already governs the first loop check.
				int maxRetryCount = download.getMaxRetryCount();
				if( maxRetryCount >= 0 )
				{
					defaultMaxRetryCount = maxRetryCount;
				}
			}
		}
		while( response == null && retryCount <= defaultMaxRetryCount );

		if( response == null ) throw new IOException();

		return response;
	}

	/**
	 * Gives 2n-1 seconds; after a progress reset the sequence starts again at 1.
	 */
	private static int getSleepDuration(int aRetryCount)
	{
		return (aRetryCount * 2) - 1;
	}

	private static Response doRequest(Chain aChain, Request aRequest, long aByteCount)
	{
		if( !(aRequest.tag() instanceof URLDownload) )
		{
			return getResponse(aChain, aRequest);
		}

		URLDownload download = (URLDownload)aRequest.tag();

		// After a 416 the next attempt asks from one byte before the last recorded start; e.g. a
		// recorded start of 1000 becomes Range: bytes=999-.
		if( download.checkForFullFileInNextRetry() )
		{
			aRequest = modifyRequestForRetryCheck(aRequest, download);
		}
		else if( aByteCount > 0 && download.getDestinationFile() != null )
		{
			aRequest = modifyRequestForResume(aRequest, download, aByteCount);
		}

		Response response = getResponse(aChain, aRequest);

		CallbackProcessor.updateDownloadWithResponse(download, response);

		// 416: requested range not satisfiable
		if( response != null && response.code() == 416 )
		{
			// The 416 response is closed and reported as null, so the loop in intercept retries
			// with the full-file check flag set.
			download.setCheckForFullFileInNextRetry(true);
			response.close();

			return null;
		}

		return response;
	}

	/**
	 * Every exception from the chain is logged and yields null; an IOException whose message is
	 * exactly "Canceled" gets a one-line log without a stack trace.
	 */
	private static Response getResponse(Chain aChain, final Request aRequest)
	{
		Response response = null;

		try
		{
			response = aChain.proceed(aRequest);
		}
		catch( SocketTimeoutException e )
		{
            Log.error("SocketTimeoutException timeout " + aRequest.url());
		}
		catch( IOException e )
		{
			if( "Canceled".equals(e.getMessage()) )
			{
                Log.error("Canceled " + aRequest.url());
			}
			else
			{
				Log.error(e);
			}
		}
		catch( Exception e )
		{
			Log.error(e);
		}

		return response;
	}

	static Request modifyRequestForRetryCheck(final Request aRequest, final URLDownload aDownload)
	{
		Request.Builder builder = aRequest.newBuilder();
		long rangeBegin = aDownload.getRangeBeginValue();
		RequestFactory.setRangeBegin(aDownload, builder, rangeBegin - 1);
		return builder.build();
	}

	private static Request modifyRequestForResume(final Request aRequest, final URLDownload aDownload, long aByteCount)
	{
		Request.Builder builder = aRequest.newBuilder();
		RequestFactory.setRangeBegin(aDownload, builder, aByteCount);
		return builder.build();
	}
}
