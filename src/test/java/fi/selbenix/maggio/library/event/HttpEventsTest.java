/*
 * Checks two parts of the HTTP analytics. A logger built with limited ad tracking fills URL
 * placeholders with its advertising id and a tracking flag of 0. A form body renders a template
 * value with its space and dollar sign percent-encoded.
 */
package fi.selbenix.maggio.library.event;

import static org.junit.Assert.assertEquals;

import fi.selbenix.richiekit.UrlAnalyticsDecorator;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the HTTP analytics send: the attributes the logger adds and the form bodies of configured events. */
@RunWith(RobolectricTestRunner.class)
public class HttpEventsTest {
    @Test
    public void userWhoLimitedAdTrackingIsReportedWithTrackingOff() {
        // The true third argument is the limited-tracking case the test is named for, so the
        // decorated URL keeps the id but carries tracking=0.
        HttpEventLogger logger = new HttpEventLogger(null, "ad-id", true, null, "agent", () -> true);
        logger.onCreate(RuntimeEnvironment.getApplication());
        assertEquals("https://ads.example/tag?id=ad-id&tracking=0",
                new UrlAnalyticsDecorator(logger).decorateUrl("https://ads.example/tag?id=__AdvertisingIdentifier__&tracking=__AdvertisingTrackingEnabled__"));
    }

    @Test
    public void formBodyCarriesATitleWithADollarSign() {
        HttpAnalyticsEvent event = new HttpAnalyticsEvent();
        event.setBodyParameters(new HashMap<>());
        event.getBodyParameters().put("title", "{{title}}");
        HashMap<String, Object> values = new HashMap<>();
        values.put("title", "Save $5");
        // "Save $5" renders as Save%20%245: the space becomes %20 rather than +, and the dollar
        // sign becomes %24.
        assertEquals("title=Save%20%245", new String(HttpEventBodyRenderer.renderEventBody(event, values, false)));
    }
}
