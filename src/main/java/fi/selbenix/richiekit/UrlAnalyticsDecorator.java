/*
 * Replaces URL query values of the form __key__ with values from an AnalyticsContextProvider. The
 * URL is parsed with OkHttp's HttpUrl, its query is stripped through java.net.URI, and each
 * original parameter is added back in order with placeholders replaced. Parse or build failures
 * fall back to returning the input URL unchanged.
 */
package fi.selbenix.richiekit;

import okhttp3.HttpUrl;
import fi.selbenix.richiekit.interfaces.AnalyticsContextProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class UrlAnalyticsDecorator
{
    AnalyticsContextProvider mContextProvider;

    public UrlAnalyticsDecorator(AnalyticsContextProvider contextProvider)
    {
        this.mContextProvider = contextProvider;
    }

    public String decorateUrl(String url)
    {
        final HttpUrl httpUrl = HttpUrl.parse(url);
        if(httpUrl == null)
        {
            //not a valid url, break out
            return url;
        }
        final String query = httpUrl.query();
        if(query == null || query.isEmpty())
        {
            //no query, nothing to replace
            return url;
        }

        String cleanUrl = null;
        try
        {
            final URI uri = new URI(url);
            final URI cleanQueryUri = new URI(
                    uri.getScheme(),
                    uri.getAuthority(),
                    uri.getPath(),
                    null,
                    uri.getFragment());
            cleanUrl = cleanQueryUri.toString();
        } catch(URISyntaxException ignored)
        {
        }
        if(cleanUrl == null)
        {
            return url;
        }

        // newBuilder(String) resolves the link against httpUrl and gives null when it cannot be
        // resolved.
        final HttpUrl.Builder builder = httpUrl.newBuilder(cleanUrl);
        if(builder == null)
        {
            //url without query could not be resolved
            return url;
        }
        // The context is fetched once per call, so every placeholder in one URL is looked up in
        // the same map.
        final Map<String, Object> analyticsContext = this.mContextProvider.analyticsContext();
        // Parameters are added back by index, which keeps their order and any repeated names.
        final int querySize = httpUrl.querySize();
        for(int i = 0; i < querySize; i++)
        {
            final String name = httpUrl.queryParameterName(i);
            final String value = replaceValueIfItIsAPlaceholder(httpUrl.queryParameterValue(i), analyticsContext);
            builder.addQueryParameter(name, value);
        }
        HttpUrl decoratedUrl;
        try
        {
            decoratedUrl = builder.build();
        } catch(Exception e)
        {
            decoratedUrl = null;
        }
        return decoratedUrl == null ? url : decoratedUrl.toString();
    }

    /**
     * Only values wrapped in double underscores with at least one character between them are
     * placeholders, and a key missing from the map becomes an empty string; e.g. '__uid__' with
     * uid=42 gives '42', an absent key gives '', and 'plain' is left as it is.
     */
    private String replaceValueIfItIsAPlaceholder(String value,
                                                  Map<String, Object> analyticsContext)
    {
        // A parameter written without '=' has a null value, which stays null so the name is added
        // back alone.
        if(value == null)
        {
            return null;
        }
        if(value.isEmpty())
        {
            return "";
        }
        if(value.matches("__.+__"))
        {
            final Object replacement = analyticsContext.get(value.substring(2, value.length() - 2));
            if(replacement == null)
            {
                value = "";
            } else
            {
                value = replacement.toString();
            }
        }
        return value;
    }
}
