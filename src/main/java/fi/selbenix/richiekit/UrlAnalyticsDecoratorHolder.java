/*
 * Holds one process-wide UrlAnalyticsDecorator in an enum singleton; decorator() returns null
 * until configureUrlAnalyticsDecorator has run, and each later call replaces the decorator.
 */
package fi.selbenix.richiekit;

import fi.selbenix.richiekit.interfaces.AnalyticsContextProvider;

@SuppressWarnings("ImmutableEnumChecker")
public enum UrlAnalyticsDecoratorHolder
{
    INSTANCE;

    private UrlAnalyticsDecorator mUrlDecorator;

    public final void configureUrlAnalyticsDecorator(final AnalyticsContextProvider contextProvider)
    {
        this.mUrlDecorator = new UrlAnalyticsDecorator(contextProvider);
    }

    public final UrlAnalyticsDecorator decorator()
    {
        return this.mUrlDecorator;
    }
}
