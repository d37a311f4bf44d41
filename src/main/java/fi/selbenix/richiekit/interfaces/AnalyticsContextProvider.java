/*
 * Supplies the key-to-value map whose entries replace __key__ placeholders in URL query values.
 */
package fi.selbenix.richiekit.interfaces;

import java.util.Map;

public interface AnalyticsContextProvider
{
    Map<String, Object> analyticsContext();
}
