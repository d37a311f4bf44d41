/*
 * Checks 301, 302 and 303 responses and rejects redirects that change the URL scheme, allowing
 * only the same scheme or http to https. The Location header is resolved against the request URL,
 * and the tagged download is updated with the redirect response. A rejected or unparsable redirect
 * closes the response before throwing IOException. Accepted redirects and all other responses are
 * returned unchanged.
 */
package fi.selbenix.richiekit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class SslRedirectInterceptor implements Interceptor
{
	@Override
	public Response intercept(Chain aChain) throws IOException
	{
		Request request = aChain.request();
		Response response = aChain.proceed(request);

		if( response == null ) throw new IOException();

		int statusCode = response.code();
		final URL url = request.url().url();

		if( !isRedirectHttpStatusCode(statusCode) ) return response;

		String location = response.header("Location");
		Log.debug("HTTP Redirect (" + statusCode + ") from '" + url + "' to '" + location + "'");
		URL newUrl;
		try
		{
			newUrl = new URL(url, location);
		}
		catch( IOException e )
		{
			response.close();
			throw e;
		}

		if( request.tag() instanceof URLDownload )
		{
			CallbackProcessor.updateDownloadWithResponse((URLDownload)request.tag(), response);
		}

		boolean hypertextAllowed = url.getProtocol().equals(newUrl.getProtocol());
		boolean httpsUpgradeAllowed = url.getProtocol().equals("http") && newUrl.getProtocol().equals("https");
		boolean allowed = hypertextAllowed || httpsUpgradeAllowed;

		if( !allowed )
		{
			response.close();
			throw new IOException("HTTP scheme changed, not allowing redirect");
		}

		return response;
	}

	private static boolean isRedirectHttpStatusCode(int aStatusCode)
	{
		return aStatusCode == HttpURLConnection.HTTP_MOVED_PERM
			|| aStatusCode == HttpURLConnection.HTTP_MOVED_TEMP
			|| aStatusCode == HttpURLConnection.HTTP_SEE_OTHER;
	}
}
