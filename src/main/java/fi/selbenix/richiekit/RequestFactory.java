/*
 * Builds an OkHttp Request from a URLDownload: its URL, the download itself as tag, headers
 * converted to ASCII, a Range header when resuming into an existing file, and a body for POST or
 * DELETE. Any other request method keeps the builder's default GET.
 */
package fi.selbenix.richiekit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.util.Map;

public class RequestFactory
{
	public static Request createRequest(final URLDownload aDownload)
	{
		// Tagging with the download lets the interceptors recover it through request.tag().
		Request.Builder builder = new Request.Builder()
				.url(aDownload.getURL())
				.tag(aDownload);

		Map<String, String> headers = aDownload.getRequestHeaders();

		if( headers != null )
		{
			for( Map.Entry<String, String> entry : headers.entrySet() )
			{
                builder.addHeader(HeaderUtils.lossyConvertToAscii(entry.getKey()),
                        HeaderUtils.lossyConvertToAscii(entry.getValue()));
			}
		}

		File destinationFile = aDownload.getDestinationFile();
		// Resume starts at the current file size; e.g. a 1000-byte partial file yields Range:
		// bytes=1000-.
		if( destinationFile != null && destinationFile.exists() && aDownload.canTryResume() )
		{
			long rangeBegin = destinationFile.length();
			setRangeBegin(aDownload, builder, rangeBegin);
		}

		if( aDownload.getRequestMethod() == URLDownload.RequestMethod.POST )
		{
			builder.post(getRequestBody(aDownload));
		}
		else if( aDownload.getRequestMethod() == URLDownload.RequestMethod.DELETE )
		{
			builder.delete(getRequestBody(aDownload));
		}

		return builder.build();
	}

	private static RequestBody getRequestBody(final URLDownload aDownload)
	{
		byte[] bytes = aDownload.getBytesToUpload();
		// A missing upload payload becomes an empty body, and a null content type sends no
		// Content-Type.
		if( bytes == null ) bytes = new byte[0];

		MediaType contentType;
		if( aDownload.getContentType() != null )
		{
			contentType = MediaType.parse(aDownload.getContentType());
		}
		else
		{
			contentType = null;
		}

		return RequestBody.create(contentType, bytes);
	}

	/**
	 * Records the start offset on the download, where RetryInterceptor reads it back, and replaces
	 * any existing Range header so repeated calls do not stack.
	 */
	static void setRangeBegin(final URLDownload aDownload, Request.Builder aBuilder, long aRangeBegin)
	{
		aDownload.setRangeBeginValue(aRangeBegin);
		aBuilder.header("Range", "bytes=" + aRangeBegin + "-");
	}
}
